package com.telvator.bfglib.bfgHelpCenter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Names and formats shared by the help center screens.
 */
public class bfgHelpCenterConst
{
    // Fragment names taken by bfgHelpCenterActivity.launchHelpCenterFragment
    public static final String HELP_CENTER_LANDING_PAGE = "help_center_landing_page";
    public static final String HELP_CENTER_CONTACT_US = "help_center_contact_us";
    public static final String HELP_CENTER_MY_REQUESTS = "help_center_my_requests";

    // Format of the first-play date sent with a request
    public static final DateFormat BFG_INSTALL_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
}
