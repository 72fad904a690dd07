/*
 * Runs the in-game rating prompt: decides whether it may appear, shows a Yes/Later/No dialog, and
 * routes the answer to the store review page, a feedback survey or a later retry. Shared state
 * lives in static flags. sRatingsPromptOpen blocks a second prompt, sBrgRatingEnabled is an
 * in-memory switch seeded from the ratings_prompt setting, and the persisted rating_happened
 * setting stops prompts for good once the user rates or opens the survey. Each answer reports a
 * rating type and posts the opened or closed notification. Answering No chains the rating, survey
 * and thank-you dialog fragments, and each fragment pauses the app in onStart and resumes it in
 * onStop.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgreporting.bfgReportingInternal;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

@SuppressWarnings("UnusedDeclaration") //class is called from the client.
public class bfgRating {

    //region Class variables.
    private static final String TAG = "bfgRating";

    /**
     * Posted through NSNotificationCenter when the prompt closes (later, rate, or opening the
     * survey).
     */
    public static final String BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED = "BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED";
    /**
     * Posted when showRatingAlert puts up the dialog.
     */
    public static final String BFGRATING_NOTIFICATION_RATING_ALERT_OPENED = "BFGRATING_NOTIFICATION_RATING_ALERT_OPENED";

    /**
     * Rating-type values passed to reporting: yes for Rate, later for Later or the close button,
     * no when the survey is opened.
     */
    public static final String BFG_RATING_YES = "yes";
    public static final String BFG_RATING_NO = "no";
    public static final String BFG_RATING_LATER = "later";
    public static final String BFG_RATING_BUTTON = "button";
    //endregion

    //region Singleton class variables.
    protected static bfgRating sSharedInstance = null;
    /**
     * Blocks a second prompt in ratingConditionsHaveBeenMet; set by showRatingAlert and the rating
     * dialog's onStart, cleared by later, by rateApp when a review URL exists, and by the dialogs'
     * stop and close handlers.
     */
    private static boolean sRatingsPromptOpen = false;
    /**
     * Kept only in memory; each construction resets it from the ratings_prompt setting.
     */
    private static boolean sBrgRatingEnabled = false;
    //endregion

    //region Singleton functions.
    private bfgRating() {
        sBrgRatingEnabled = false;

        // Only the value 1 enables the prompt, and 1 is the default when the setting is absent, so
        // the prompt is on unless the setting holds something else, such as 0.
        int ratings_prompt = bfgSettings.getInteger("ratings_prompt", 1);
        if (ratings_prompt == 1) {
            sBrgRatingEnabled = true;
        }
    }

    public static synchronized bfgRating sharedInstance() {
        if (sSharedInstance == null) {
            bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
            sSharedInstance = new bfgRating();
        }
        return sSharedInstance;
    }

    /**
     * After destroy, the next sharedInstance call rebuilds the instance and re-reads
     * ratings_prompt, overwriting any earlier enableRatingsPrompt or disableRatingsPrompt call.
     */
    public static synchronized void destroy() {
        if (sSharedInstance != null){
            sSharedInstance = null;
        }
    }

    //endregion

    //region Initialization.
    public static void initialize() {
        // Creates the singleton so the ratings_prompt setting is read at startup.
        sharedInstance();
    }
    //endregion

    //region Reporting.
    private void logForReporting(String rating_type) {
        bfgReportingInternal.updateRatingType(rating_type);
    }
    //endregion

    //region Private Functions.
    private void disableRatingsPermanently() {
        // Persists rating_happened, which makes ratingConditionsHaveBeenMet and
        // canShowMainMenuRateButton refuse in later sessions too.
        sBrgRatingEnabled = false;

        bfgSettings.set("rating_happened", true);
        bfgSettings.write();
    }
    //endregion

    //region Public Functions.
    public void enableRatingsPrompt() {
        bfgLog.debug(TAG, "Enabling ratings prompt.");
        sBrgRatingEnabled = true;
    }

    public void disableRatingsPrompt() {
        bfgLog.debug(TAG, "Disabling ratings prompt.");
        sBrgRatingEnabled = false;
    }

    /**
     * Runs the checks in order and returns false at the first one that fails. A null activity
     * falls back to the top-most one, and the activity must be a FragmentActivity because the show
     * methods cast to it. A reachability result of 0 means no connection.
     */
    public boolean ratingConditionsHaveBeenMet(Activity activity) {
        boolean result;

        if (sRatingsPromptOpen) {
            result = false; // Don't allow another dialog to open if one is already open.
            bfgLog.debug(TAG, "Not launching ratings: Attempting to display second instance of ratings dialog.");
        } else {
            if (activity == null) {
                activity = bfgManager.sharedInstance().getTopMostViewController();
                //  If activity is still null then return false here.
                if (activity == null) {
                    bfgLog.debug(TAG, "Not launching ratings: Null activity.");
                    return false;
                }
            }
            if (activity instanceof bfgBrandingViewController) {
                bfgLog.debug(TAG, "Not launching ratings: Branding is showing.");
                return false;
            }
            if (!(activity instanceof FragmentActivity)) {
                bfgLog.debug(TAG, "Not launching ratings: Activity is not a FragmentActivity.");
                return false;
            }
            if (bfgReachability.reachabilityForInternetConnection() == 0) {
                bfgLog.debug(TAG, "Not launching ratings: No internet.");
                return false;
            }
            //  If the user already actioned on ratings just return.
            if (bfgSettings.getBoolean("rating_happened", false)) {
                bfgLog.debug(TAG, "Not launching ratings: user has already actioned on ratings prompt.");
                return false;
            }
            //  Check to see if we have to skip ratings.
            if (!sBrgRatingEnabled) {
                bfgLog.debug(TAG, "Not launching ratings: Ratings disabled.");
                return false;
            }
            result = true;
        }
        return result;
    }

    /**
     * The main-menu Rate button stays available until the user has rated or opened the survey.
     */
    public boolean canShowMainMenuRateButton(){
        return !bfgSettings.getBoolean("rating_happened", false);
    }

    /**
     * Only this entry point checks the conditions; showRatingAlert, mainMenuRateApp and
     * mainMenuGiveFeedback show their UI without them.
     */
    public void userDidSignificantEvent(Activity activity) {
        if (ratingConditionsHaveBeenMet(activity)) {
            showRatingAlert(activity);
        }
    }

    public void mainMenuRateApp(){
        rateApp();
    }

    public void mainMenuGiveFeedback(Activity activity){
        showSurvey(activity);
    }


    /**
     * Shows the dialog without checking conditions; the activity passed in, or the top-most one,
     * must be a FragmentActivity because it is cast.
     */
    public void showRatingAlert(Activity activity) {
        final Activity ratingActivity;
        if (activity == null) {
            ratingActivity = bfgManager.sharedInstance().getTopMostViewController();
        } else {
            ratingActivity = activity;
        }

        if (ratingActivity != null) {
            // Instantiate RatingsDialogFragment and show
            DialogFragment dialog = new RatingsDialogFragment();
            dialog.show(((FragmentActivity) ratingActivity).getSupportFragmentManager(), "tag");
            bfgLog.d(TAG, "BFG SDK - Displaying rating dialog.");

            // Set right away, not in the fragment's onStart, so a second call before the fragment
            // starts is already refused by ratingConditionsHaveBeenMet.
            sRatingsPromptOpen = true;
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_OPENED, null), 0);
        }
    }

    /**
     * Opening the survey counts as a No: it reports no, turns prompts off permanently and posts
     * the closed notification while the survey is still on screen.
     */
    public void showSurvey(Activity activity) {
        final Activity ratingActivity;
        if (activity == null) {
            ratingActivity = bfgManager.sharedInstance().getTopMostViewController();
        } else {
            ratingActivity = activity;
        }

        if (ratingActivity != null) {
            // Instantiate SurveyDialogFragment and show
            DialogFragment dialog = new SurveyDialogFragment();
            dialog.show(((FragmentActivity) ratingActivity).getSupportFragmentManager(), "tag");
            bfgLog.d(TAG, "BFG SDK - Displaying survey dialog.");

            logForReporting(BFG_RATING_NO);
            disableRatingsPermanently();
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED, null), 0);
        }
    }

    /**
     * Later only reports and clears the open flag; it does not disable anything, so the next
     * significant event can prompt again.
     */
    public void later() {
        //  Let reporting know 'Later' was pressed.
        logForReporting(BFG_RATING_LATER);

        sRatingsPromptOpen = false;
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED, null), 0);
    }

    /**
     * Reports yes even when no review_url is set; without one, nothing is opened, prompts stay
     * enabled and no closed notification is posted.
     */
    public void rateApp() {
        //  Let reporting know 'Rate' was pressed.
        logForReporting(BFG_RATING_YES);

        String reviewURL = bfgSettings.getString("review_url", null);

        if (reviewURL != null) {
            bfgLog.debug(TAG, "reviewURL:" + reviewURL);
            // Marks the session end as "rate" before leaving the app for the review page.
            bfgManager.sharedInstance().setSessionEndEvent("rate");
            bfgManager.sharedInstance().navigateToURL(reviewURL);

            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED, null), 0);
            sRatingsPromptOpen = false;

            disableRatingsPermanently();
        }
    }

    //endregion

    //region Classes.
    public static class RatingsDialogFragment extends DialogFragment {
        public Button positiveButton = null;
        public Button neutralButton = null;
        public Button negativeButton = null;

        /**
         * Views are found through layout and id names resolved at runtime by
         * bfgUtils.getResourceId. The text view and all three buttons are dereferenced without a
         * null check, so the layout must contain them; only close_button is optional.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            final FragmentActivity activity = getActivity();
            LayoutInflater inflater = LayoutInflater.from(activity);
            int layoutId = bfgUtils.getResourceId(activity, "layout", "ratings_prompt");
            View dialogLayout = inflater.inflate(layoutId, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo)); // Holo theme
            builder.setView(dialogLayout);

            final AlertDialog alert = builder.create();
            // Touching outside the dialog does not dismiss it, so the user has to answer through
            // one of the buttons.
            alert.setCanceledOnTouchOutside(false);
            alert.requestWindowFeature(Window.FEATURE_NO_TITLE);

            int ratingsAlertTextId = bfgUtils.getResourceId(activity, "id", "ratings_alert_text");
            TextView titleTextView = (TextView) dialogLayout.findViewById(ratingsAlertTextId);
            String appName = bfgUtils.getAppDisplayName();
            // The string resource is a format string that takes the app's display name as its only
            // argument.
            String formattedTtitleStr = String.format(bfgUtils.getStringFromRes("bfgratings_alert_text"), appName);
            titleTextView.setText(formattedTtitleStr); //set title

            int positiveButtonId = bfgUtils.getResourceId(activity, "id", "positive_button");
            positiveButton = (Button) dialogLayout.findViewById(positiveButtonId);
            positiveButton.setOnClickListener(new View.OnClickListener() { // Yes button
                @Override
                public void onClick(View v) {
                    dismiss(); //close dialog
                    bfgRating.sharedInstance().rateApp();
                }
            });

            int buttonId = bfgUtils.getResourceId(activity, "id", "neutral_button");
            neutralButton = (Button) dialogLayout.findViewById(buttonId);
            neutralButton.setOnClickListener(new View.OnClickListener() { // Later button
                @Override
                public void onClick(View v) {
                    bfgRating.sharedInstance().later();
                    dismiss(); //close dialog
                }
            });

            buttonId = bfgUtils.getResourceId(activity, "id", "negative_button");
            negativeButton = (Button) dialogLayout.findViewById(buttonId);
            negativeButton.setOnClickListener(new View.OnClickListener() {// No button
                @Override
                public void onClick(View v) {
                    // The survey is opened before dismiss, while getActivity() still returns this
                    // fragment's activity.
                    bfgRating.sharedInstance().showSurvey(getActivity());
                    dismiss(); //close dialog
                }
            });

            // Optional close button
            buttonId = bfgUtils.getResourceId(activity, "id", "close_button"); //x close id
            ImageButton closeButton = (ImageButton) dialogLayout.findViewById(buttonId);
            // Closing with the X is treated exactly like Later.
            if (closeButton != null) closeButton.setOnClickListener(new View.OnClickListener() { //close button
                @Override
                public void onClick(View v) {
                    bfgRating.sharedInstance().later();
                    dismiss(); //close dialog
                }
            });

            // This fragment pauses the app in onStart and resumes it in its own
            // onStop.
            return alert;
        }

        @Override
        public void onStart() {
            super.onStart();    //super.onStart() is where dialog.show() is actually called

            // Setting the flag again here and clearing it in onStop ties it to the time the dialog
            // is actually started.
            bfgRating.sRatingsPromptOpen = true;
            bfgManager.pauseApp();
        }

        @Override
        public void onStop() {
            super.onStop();    //super.onStop() is where the dialog is hidden
            // Any stop clears the flag, including after No, so it stays false while the survey
            // that follows is shown.
            bfgRating.sRatingsPromptOpen = false;
            bfgManager.resumeApp();
        }
    }

    public static class SurveyDialogFragment extends DialogFragment {
        public CheckBox checkBoxConfused = null;
        public CheckBox checkBoxNoReward = null;
        public CheckBox checkBoxTechIssue = null;
        public EditText editTextComments = null;
        public ScrollView sv = null;
        public Button buttonSubmit = null;

        /**
         * Static, so one value is shared across survey instances; the layout listener below
         * updates it and the comment field's touch handler reads it.
         */
        public static boolean softkeyboardIsUp = false;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            final FragmentActivity activity = getActivity();
            LayoutInflater inflater = LayoutInflater.from(activity);
            int layoutId = bfgUtils.getResourceId(activity, "layout", "ratings_survey");
            final View dialogLayout = inflater.inflate(layoutId, null);

            // Detects the soft keyboard by height: the largest layout height seen is the
            // unobstructed one, and a smaller height means the keyboard shrank the window.
            // Example: first layout 800, so the largest is 800; the keyboard brings it to 500, so
            // the flag turns true; back to 800, equal, so it turns false.
            dialogLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                private int largestHeight = 0;

                @Override
                public void onGlobalLayout() {
                    int height = dialogLayout.getHeight();
                    if (height > largestHeight) {
                        largestHeight = height;
                    } else if (height < largestHeight) {
                        softkeyboardIsUp = true; // Mark that the keyboard is now VISIBLE
                    } else {
                        softkeyboardIsUp = false; // The keyboard is HIDDEN.
                    }
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo)); // Holo theme
            builder.setView(dialogLayout);

            final AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(false);
            alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alert.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // ADJUST_RESIZE makes the window shrink when the keyboard opens, which the height
            // check above relies on.
            alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);

            int titleId = bfgUtils.getResourceId(activity, "id", "textview_detail_request");
            TextView titleTextView = (TextView) dialogLayout.findViewById(titleId);
            String appName = bfgUtils.getAppDisplayName();
            // The placeholder format takes the app name and a colour value, and the result is
            // parsed as HTML before display.
            String formattedTtitleStr = String.format(bfgUtils.getStringFromRes("ratings_txtview_txt_detail_request_placeholder"), appName, bfgUtils.getColorFromRes("darkred"));
            Spanned formattedTitle = Html.fromHtml(formattedTtitleStr);
            titleTextView.setText(formattedTitle); //set title

            int buttonId = bfgUtils.getResourceId(activity, "id", "checkbox_confused");
            checkBoxConfused = (CheckBox) dialogLayout.findViewById(buttonId);

            buttonId = bfgUtils.getResourceId(activity, "id", "checkbox_no_reward");
            checkBoxNoReward = (CheckBox) dialogLayout.findViewById(buttonId);

            buttonId = bfgUtils.getResourceId(activity, "id", "checkbox_tech_issue");
            checkBoxTechIssue = (CheckBox) dialogLayout.findViewById(buttonId);

            buttonId = bfgUtils.getResourceId(activity, "id", "edittext_comments");
            editTextComments = (EditText) dialogLayout.findViewById(buttonId);

            buttonId = bfgUtils.getResourceId(activity, "id", "survey_scrollview");
            sv = (ScrollView) dialogLayout.findViewById(buttonId);

            editTextComments.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only when the keyboard is not yet up: the scroll waits 500 ms, roughly the
                    // time the keyboard takes to appear, and then brings the comment field into
                    // view.
                    if (!softkeyboardIsUp) {
                        // So we don't have to wait for touch area to be seen, we'll use the time it takes to show the keyboard and scroll to the respective position
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Smooth scroll to the touched field once we know its position.
                                sv.smoothScrollTo(0, editTextComments.getTop());
                            }
                        }, 500);
                    }
                    // Returning false leaves the touch to the EditText, so it still gains focus
                    // and places the cursor.
                    return false;
                }
            });

            buttonId = bfgUtils.getResourceId(activity, "id", "btnSubmit");
            buttonSubmit = (Button) dialogLayout.findViewById(buttonId);

            buttonSubmit.setOnClickListener(new View.OnClickListener() { //button
                @Override
                public void onClick(View v) {
                    String comment = editTextComments.getText().toString();
                    //  If no options have been checked then do not send report.
                    if (checkBoxConfused.isChecked() || checkBoxNoReward.isChecked() || checkBoxTechIssue.isChecked() || !comment.matches("")) {
                        bfgReporting.sharedInstance().sendSurveyData(checkBoxConfused.isChecked(),
                                checkBoxNoReward.isChecked(),
                                checkBoxTechIssue.isChecked(),
                                editTextComments.getText().toString());
                    }

                    // The thank-you dialog is shown before this one is dismissed, using this
                    // fragment's manager while it is attached.
                    new ThankYouDialogFragment().show(getFragmentManager(), "tag"); //open thank you prompt
                    dismiss(); //close dialog
                }
            });

            // Optional close button action
            buttonId = bfgUtils.getResourceId(activity, "id", "close_button"); //x close id
            ImageButton closeButton = (ImageButton) dialogLayout.findViewById(buttonId);
            if (closeButton != null) closeButton.setOnClickListener(new View.OnClickListener() { //close button
                @Override
                public void onClick(View v) {
                    dismiss(); //close dialog
                    // The survey's onStart does not set the flag; it only clears it
                    // here.
                    bfgRating.sRatingsPromptOpen = false;
                }
            });

            return alert;
        }

        @Override
        public void onStart() {
            super.onStart();    //super.onStart() is where dialog.show() is actually called
            // Unlike the rating dialog, this onStart does not set sRatingsPromptOpen.
            bfgManager.pauseApp();
        }

        @Override
        public void onStop() {
            super.onStop();    //super.onStop() is where the dialog is hidden
            // Matches the pauseApp call in onStart.
            bfgManager.resumeApp();
        }
    }

    /**
     * Final confirmation after the survey; both OK and close clear sRatingsPromptOpen, which ends
     * the No path.
     */
    public static class ThankYouDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            final FragmentActivity activity = getActivity();
            LayoutInflater inflater = LayoutInflater.from(activity);
            int layoutId = bfgUtils.getResourceId(activity, "layout", "ratings_thanks");
            View dialogLayout = inflater.inflate(layoutId, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo)); // Holo theme
            builder.setView(dialogLayout);

            final AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(false);
            alert.requestWindowFeature(Window.FEATURE_NO_TITLE);

            int buttonId = bfgUtils.getResourceId(activity, "id", "positive_button");
            Button okBtn = (Button) dialogLayout.findViewById(buttonId);
            okBtn.setOnClickListener(new View.OnClickListener() { //OK button
                @Override
                public void onClick(View v) {
                    dismiss(); //close dialog
                    // Clears the open flag that the close handler also clears, so either way out
                    // leaves prompts unblocked.
                    bfgRating.sRatingsPromptOpen = false;
                }
            });

            buttonId = bfgUtils.getResourceId(activity, "id", "close_button"); //x close id
            ImageButton closeButton = (ImageButton) dialogLayout.findViewById(buttonId);
            if (closeButton != null) closeButton.setOnClickListener(new View.OnClickListener() { //close button
                @Override
                public void onClick(View v) {
                    bfgRating.sRatingsPromptOpen = false;
                    dismiss(); //close dialog
                }
            });

            return alert;
        }

        @Override
        public void onStart() {
            super.onStart();    //super.onStart() is where dialog.show() is actually called
            // Pauses the app while the thank-you dialog is shown; onStop resumes it.
            bfgManager.pauseApp();
        }

        @Override
        public void onStop() {
            super.onStop();    //super.onStop() is where the dialog is hidden
            // Matches the pauseApp call in onStart.
            bfgManager.resumeApp();
        }
    }
    //endregion

}
