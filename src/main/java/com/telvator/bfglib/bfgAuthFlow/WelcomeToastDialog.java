/*
 * Builds and shows the welcome toast: a dialog with a welcome message, the user's display name and
 * avatar, pinned to the bottom of the screen and dismissed after 2.2 seconds. showToast returns
 * early, with a log entry, when there is no parent activity, no logged-in or personalized user, or
 * no display name. The view is inflated and filled on the calling thread. The dialog is then
 * created and shown inside a runnable passed to bfgManager.postRunnable, which also schedules the
 * dismissal.
 */
package com.telvator.bfglib.bfgAuthFlow;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BigFishProfilePictureLoader;
import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgutils.bfgLog;

public class WelcomeToastDialog {
    public static final String TAG = "WelcomeToastDialog";
    /**
     * Key looked up in RaveAssetsContext for the localized welcome text.
     */
    private static final String BFWELCOME = "BFWelcome";
    /**
     * Avatar size handed to the picture loader's setImageSize.
     */
    private static final int AVATAR_IMAGE_SIZE_DP = 42;
    private static final int WELCOME_TOAST_DISPLAY_TIME_IN_MS = 2200;
    /**
     * Asset path of the typeface shared by the welcome and name labels; createFromAsset reads it
     * from the parent activity's assets.
     */
    private static final String WELCOME_FONT_FILE_PATH = "resources/default/Fonts/MontserratAlternates-Medium.ttf";

    public static void showToast() {
        if (bfgManager.getParentViewController() == null) {
            bfgLog.e(TAG, "Cannot show welcome toast, parent view controller is null.");
            return;
        }
        
        if (!MidaLor.isLoggedIn() && !MidaLor.isPersonalized()) {
            bfgLog.e(TAG, "Cannot show welcome toast, user is not logged in or personalized.");
            return;
        }
        
        if (MidaLor.getCurrentUser() == null || MidaLor.getCurrentUser().getDisplayName() == null) {
            bfgLog.e(TAG, "Cannot show welcome toast, user's display name is null.");
            return;
        }
            
        // Inflated with no parent view group, since the dialog becomes its container later.
        final View welcomeView = ((LayoutInflater) bfgManager.getParentViewController()
                                   .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.authflow_toast, null);
        
        // Set up the font based on the welcome font path property.
        final Typeface typeface = Typeface.createFromAsset(bfgManager.getParentViewController().getAssets(),WELCOME_FONT_FILE_PATH);
        
        // Set up the welcome label.
        TextView welcomeLabel = (TextView)welcomeView.findViewById(R.id.af_welcome_welcome_label);
        if (welcomeLabel != null) {
            welcomeLabel.setTypeface(typeface);
            String welcomeMessage = RaveAssetsContext.getInstance().getString(bfgManager.getParentViewController(), BFWELCOME).toString();
            // An empty localized string leaves the layout's own text in place.
            if (!TextUtils.isEmpty(welcomeMessage)) {
                welcomeLabel.setText(welcomeMessage);
            }
        }
        
        // Set up the user display name label.
        TextView userNameView = (TextView)welcomeView.findViewById(R.id.af_welcome_user_name);
        if (userNameView != null) {
            userNameView.setTypeface(typeface);
            
            String welcomeUserName = MidaLor.getCurrentUser().getDisplayName();
            // Guards a null name by showing an empty label.
            if (welcomeUserName == null) {
                welcomeUserName = "";
            }
            
            userNameView.setText(welcomeUserName);
        }

        // Set up the user avatar.
        ImageView avatarView = (ImageView) welcomeView.findViewById(R.id.af_welcome_avatar);
        if (avatarView != null) {
            // Raises the avatar above sibling views so overlapping layout elements do not cover
            // it.
            avatarView.bringToFront();
            final String avatarURL = MidaLor.getCurrentUser().getPictureURL();
            try {
                // The loader is given the avatar view and target size, then fetches the picture
                // URL into it; a RaveException only skips the avatar, and the toast still shows.
                BigFishProfilePictureLoader loader = new BigFishProfilePictureLoader(bfgManager.getParentViewController(), avatarView);
                loader.setImageSize(AVATAR_IMAGE_SIZE_DP);
                loader.loadProfilePicture(avatarURL);
            } catch (RaveException raveException) {
                // Nothing to do.
                raveException.printStackTrace();
            }
        }
        
        // Create and display the dialog.
        bfgManager.postRunnable(new Runnable() {
            public void run() {
                // Built inside the posted runnable, with the parent activity as context and the
                // translucent style.
                final AlertDialog welcomeToast = new AlertDialog.Builder(bfgManager.getParentViewController(), R.style.TranslucentDialog).create();
                
                // Zero spacing on all four sides so the inflated layout fills the dialog frame.
                welcomeToast.setView(welcomeView, 0, 0, 0, 0);
                Window window = welcomeToast.getWindow();
                if(window != null) {
                    // requestFeature has to run before the dialog's content is installed, which
                    // happens when show is called, so it comes first here.
                    window.requestFeature(Window.FEATURE_NO_TITLE);
                    // Let touches pass through to the game and keep focus away from the toast.
                    window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    WindowManager.LayoutParams params = window.getAttributes();
                    // Gravity.BOTTOM places the toast along the bottom edge of the screen.
                    params.gravity = Gravity.BOTTOM;
                    window.setAttributes(params);
                    // Clearing the dim flag and using a transparent background leave only the
                    // inflated layout visible over the game.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    int backgroundColor = Color.TRANSPARENT;
                    window.setBackgroundDrawable(new ColorDrawable(backgroundColor));
                    welcomeToast.show();
                    // Always dismiss the authflow welcome dialog after WELCOME_TOAST_DISPLAY_TIME_IN_MS milliseconds.
                    bfgManager.postDelayed(new Runnable() {
                        public void run() {
                            try {
                                // Runs 2200 ms after show, whatever the user does in the meantime.
                                welcomeToast.dismiss();
                            } catch(IllegalArgumentException e) {
                                // Do nothing: thrown when the dialog is no longer visible.
                            }
                        }
                    }, WELCOME_TOAST_DISPLAY_TIME_IN_MS);
                } else {
                    bfgLog.e(TAG, "Could not display welcome toast due to null window.");
                }
            }
        });
    }
}
