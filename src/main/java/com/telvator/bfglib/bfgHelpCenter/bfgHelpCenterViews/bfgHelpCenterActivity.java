package com.telvator.bfglib.bfgHelpCenter.bfgHelpCenterViews;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgHelpCenter.bfgHelpCenterConst;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgSettings;

/**
 * The help center screen: shows one page at a time (landing page, contact form, my requests)
 * and owns the options menu, whose choices it passes to the page that listens.
 * Menu item ids are the indices the contact form handles: 0 clears, 2 attaches, 3 submits.
 */
public class bfgHelpCenterActivity extends bfgActivity
{
    public interface bfgHelpCenterMenuOptionsClickListener
    {
        void onMenuOptionClicked(int menuItemIndex);
    }

    private bfgHelpCenterMenuOptionsClickListener mMenuOptionsClickListener;

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setTitle(R.string.help_center_title);
        if (bundle == null)
        {
            launchHelpCenterFragment(bfgHelpCenterConst.HELP_CENTER_LANDING_PAGE, false);
        }
    }

    public void setBfgHelpCenterMenuOptionsClickListener(bfgHelpCenterMenuOptionsClickListener listener)
    {
        mMenuOptionsClickListener = listener;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(Menu.NONE, 0, 0, R.string.help_center_clear);
        menu.add(Menu.NONE, 2, 2, R.string.help_center_attach);
        menu.add(Menu.NONE, 3, 3, R.string.help_center_submit);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Only a page that listens (the contact form) has the menu.
        for (int i = 0; i < menu.size(); i++)
        {
            menu.getItem(i).setVisible(mMenuOptionsClickListener != null);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (mMenuOptionsClickListener == null)
        {
            return super.onOptionsItemSelected(item);
        }
        mMenuOptionsClickListener.onMenuOptionClicked(item.getItemId());
        return true;
    }

    public void showErrorAlertDialog(String message)
    {
        showErrorAlertDialog(getString(R.string.error_header), message, null, null);
    }

    public void showErrorAlertDialog(String title, String message, DialogInterface.OnDismissListener dismissListener, DialogInterface.OnClickListener clickListener)
    {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setOnDismissListener(dismissListener)
                .show();
    }

    /**
     * Gives a dialog's window the same system UI (e.g. immersive full screen) as this screen, so
     * showing it does not bring the bars back.
     */
    public void encapsulateDialogWindow(Dialog dialog)
    {
        if (dialog.getWindow() != null)
        {
            dialog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
        }
    }

    /**
     * Shows the page of the given name (a bfgHelpCenterConst name) in place of the current one.
     */
    public void launchHelpCenterFragment(String fragmentName, boolean addToBackStack)
    {
        Fragment fragment;
        if (bfgHelpCenterConst.HELP_CENTER_CONTACT_US.equals(fragmentName))
        {
            fragment = new bfgHelpCenterContactUsFragment();
        }
        else if (bfgHelpCenterConst.HELP_CENTER_MY_REQUESTS.equals(fragmentName))
        {
            fragment = new MyRequestsFragment();
        }
        else
        {
            fragment = new LandingPageFragment();
        }
        // The next page sets its own listener if it has a menu.
        setBfgHelpCenterMenuOptionsClickListener(null);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment, fragmentName);
        if (addToBackStack)
        {
            transaction.addToBackStack(fragmentName);
        }
        transaction.commit();
    }

    public void setIsShowingNonBfgActivity(boolean isShowingNonBfgActivity)
    {
        bfgManagerInternal.setIsShowingNonBfgActivity(isShowingNonBfgActivity);
    }

    private static LinearLayout pageLayout(Context context, int textId, Object... formatArgs)
    {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        TextView text = new TextView(context);
        text.setText(context.getResources().getString(textId, formatArgs));
        layout.addView(text);
        return layout;
    }

    /**
     * The first page: leads to the contact form.
     */
    public static class LandingPageFragment extends Fragment
    {
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
        {
            LinearLayout layout = pageLayout(getActivity(), R.string.help_center_landing_text);
            Button contactUs = new Button(getActivity());
            contactUs.setText(R.string.help_center_contact_us);
            contactUs.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ((bfgHelpCenterActivity) getActivity()).launchHelpCenterFragment(bfgHelpCenterConst.HELP_CENTER_CONTACT_US, true);
                }
            });
            layout.addView(contactUs);
            return layout;
        }
    }

    /**
     * Shown after a request is sent: replies go to the email last used.
     */
    public static class MyRequestsFragment extends Fragment
    {
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
        {
            return pageLayout(getActivity(), R.string.help_center_my_requests_text, bfgSettings.getString("help_center_last_used_email", ""));
        }
    }
}
