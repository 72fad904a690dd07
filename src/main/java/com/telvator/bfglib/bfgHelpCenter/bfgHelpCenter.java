package com.telvator.bfglib.bfgHelpCenter;

import android.app.Activity;
import android.content.Intent;

import com.telvator.bfglib.bfgHelpCenter.bfgHelpCenterViews.bfgHelpCenterActivity;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.network.impl.ZendeskConfig;

/**
 * Opens the help center. Requests are sent to Zendesk under an anonymous identity, which the
 * contact form completes with the email entered.
 */
public class bfgHelpCenter
{
    private static final bfgHelpCenter sInstance = new bfgHelpCenter();

    public static bfgHelpCenter getInstance()
    {
        return sInstance;
    }

    /**
     * Starts the help center on its landing page.
     *
     * @param activity the activity to start it from
     */
    public void showHelpCenterLandingPage(Activity activity)
    {
        if (ZendeskConfig.INSTANCE.storage().identityStorage().getIdentity() == null)
        {
            ZendeskConfig.INSTANCE.setIdentity(new AnonymousIdentity.Builder().build());
        }
        activity.startActivity(new Intent(activity, bfgHelpCenterActivity.class));
    }
}
