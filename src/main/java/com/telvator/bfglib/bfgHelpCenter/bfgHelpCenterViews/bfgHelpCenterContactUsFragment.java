/*
 * Runs a contact form that collects name, email, birth year, subject, description and image
 * attachments, then sends them as a Zendesk support request. onCreateView rebuilds the views and
 * listeners each time, while the retained instance keeps the upload helper, attachment map, birth
 * year and retry flag. A static cache is filled in onPause and emptied in onResume, so typed text
 * and attachments carry across pauses. Actions come through the host activity's menu listener: one
 * index clears the form, one opens an image chooser whose result flows through onActivityResult
 * into Belvedere and the upload helper, and one validates and then calls updateIdentity and
 * sendFeedback. sendFeedback resends at most once after an error before showing a dialog, and on
 * success it clears the form and switches the activity to the requests screen.
 */
package com.telvator.bfglib.bfgHelpCenter.bfgHelpCenterViews;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgHelpCenter.bfgHelpCenterConst;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgKeyboardUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.bfgutils.bfgViewUtils.bfgMontserratSemiBoldViews;
import com.telvator.bfglib.bfgutils.bfgViewUtils.bfgYearPickerListViewAdapter;
import com.zendesk.belvedere.BelvedereCallback;
import com.zendesk.belvedere.BelvedereResult;
import com.zendesk.sdk.attachment.AttachmentHelper;
import com.zendesk.sdk.attachment.ImageUploadHelper;
import com.zendesk.sdk.attachment.ZendeskBelvedereProvider;
import com.zendesk.sdk.feedback.ui.AttachmentContainerHost;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.model.request.UploadResponse;
import com.zendesk.sdk.model.settings.SafeMobileSettings;
import com.zendesk.sdk.network.impl.DeviceInfo;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.SafeZendeskCallback;
import com.zendesk.service.ZendeskCallback;
import com.zendesk.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The host must be a bfgHelpCenterActivity, because the menu, focus and error paths cast
 * getActivity() to that class to register the menu listener, show dialogs and switch screens.
 */
public class bfgHelpCenterContactUsFragment extends Fragment
{
    private static final String TAG = bfgHelpCenterContactUsFragment.class.getSimpleName();
    /**
     * Cache data to preserve on configuration changes or leaving fragment
     */
    private static FieldValuesCache sCachedFieldValues = new FieldValuesCache();
    /**
     * Fixed when the instance is created, and kept across view rebuilds because the instance is
     * retained. It is the base for both the year picker's item indices and the age check.
     */
    private final int mCurrentYear = Calendar.getInstance().get(Calendar.YEAR);
    private View mRootView;
    private Context mContext;
    private ProgressDialog mLoadingIndicator;

    private View mNameFieldContainer;
    private EditText mNameField;
    private View mEmailFieldContainer;
    private EditText mEmailField;
    private View mBirthYearFieldContainer;
    private EditText mBirthYearField;
    /**
     * The chosen birth year as text. The age check parses this value, not the field's text, and a
     * retained instance writes it back into the rebuilt field.
     */
    private String mBirthYear;
    private View mSubjectFieldContainer;
    private EditText mSubjectField;
    private View mDescriptionFieldContainer;
    private EditText mDescriptionField;

    /**
     * Currently selected attachments, keyed by file name
     */
    private Map<String, BelvedereResult> mCurrentSelectedAttachments = new HashMap<>();
    /**
     * Stays false until the user clears or submits from the menu. An error callback reads and
     * clears it, so each submission gets at most one automatic resend, and a success sets it back
     * to true.
     */
    private boolean mShouldRetrySubmission = false;

    // The container id for the view that currently had focus
    private int mCurrentFocusedContainerId;

    /**
     * Looked up again on every view rebuild, so it always refers to the container in the current
     * layout.
     */
    private AttachmentContainerHost attachmentContainerHost;
    private ImageUploadHelper.ImageUploadProgressListener imageUploadProgressListener;
    private ImageUploadHelper imageUploadService;
    private AttachmentContainerHost.AttachmentContainerListener attachmentContainerListener;
    /**
     * Recreated on every view rebuild. onActivityResult hands it the chosen images, and
     * restoreFieldValues replays cached attachments through it.
     */
    private BelvedereCallback<List<BelvedereResult>> imagesExtracted;

    /**
     * Cached form field values and selected attachments
     */
    private static class FieldValuesCache
    {
        /**
         * onResume restores the cache only when this is false. storeFieldValues clears it even
         * when every field is blank, and resetCache sets it again.
         */
        public boolean isEmpty = true;
        public String name;
        public String email;
        public String subject;
        public String description;
        public String birthYear;
        /**
         * Holds the fragment's own map object rather than a copy, so a restore hands that same map
         * back.
         */
        public Map<String, BelvedereResult> currentSelectedAttachments;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        mRootView = inflater.inflate(R.layout.fragment_help_center_contact_us, container, false);

        mContext = mRootView.getContext();

        // Tell the framework to try to keep this fragment around
        // during a configuration change.
        setRetainInstance(true);

        initializeViews();

        // Only a fresh creation starts focus on the name row. Otherwise the container id already
        // held by the retained instance is kept and used by requestCurrentFocus.
        if (savedInstanceState == null)
            mCurrentFocusedContainerId = R.id.name_field;

        return mRootView;
    }

    /**
     * Instantiate views that will be used within the Help Center Contact Us fragment.
     */
    private void initializeViews()
    {
        // Each container is a row layout; setContactUsFieldLabel and
        // initializeContactUsEntryFields find its label and its entry by the shared ids
        // field_label and field_entry.
        mNameFieldContainer = mRootView.findViewById(R.id.name_field);
        mEmailFieldContainer = mRootView.findViewById(R.id.email_field);
        mBirthYearFieldContainer = mRootView.findViewById(R.id.birth_year_field);
        mSubjectFieldContainer = mRootView.findViewById(R.id.subject_field);
        mDescriptionFieldContainer = mRootView.findViewById(R.id.description_field);

        initializeContactUsRows();
        initializeAttachmentsTool();
        attachMenuOptionsEventListener();
    }

    /**
     * Initialize the strings for the labels of all rows and entry fields in the contact us screen
     */
    private void initializeContactUsRows()
    {
        setContactUsFieldLabel(mNameFieldContainer, getResources().getString(R.string.name_label));
        setContactUsFieldLabel(mEmailFieldContainer, getResources().getString(R.string.email_label));
        setContactUsFieldLabel(mBirthYearFieldContainer, getResources().getString(R.string.pick_birth_year_title));
        setContactUsFieldLabel(mSubjectFieldContainer, getResources().getString(R.string.subject_label));
        setContactUsFieldLabel(mDescriptionFieldContainer, getResources().getString(R.string.description_label));

        initializeContactUsEntryFields();
    }

    /**
     * Initialize each entry field for each row.  This includes enforcing the input type (ie. to be alphanumeric,
     * numeric, etc.)  Add entry field specific additions as needed (ie. put a drop down arrow image in the entry field
     * for birth year so its clear this field represents a dropdown)
     */
    private void initializeContactUsEntryFields()
    {
        mNameField = (EditText) mNameFieldContainer.findViewById(R.id.field_entry);
        mEmailField = (EditText) mEmailFieldContainer.findViewById(R.id.field_entry);
        mBirthYearField = (EditText) mBirthYearFieldContainer.findViewById(R.id.field_entry);
        mSubjectField = (EditText) mSubjectFieldContainer.findViewById(R.id.field_entry);
        mDescriptionField = (EditText) mDescriptionFieldContainer.findViewById(R.id.field_entry);

        if (mNameField != null)
        {
            mNameField.setHint(getString(R.string.name_label));
            mNameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                    InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            mNameField.setOnTouchListener(generateCustomFieldTouchListener(R.id.name_field));
            // Each editor listener is given the id of the row that follows, so Next or Tab records
            // that row. The chain runs name, email, birth year, then subject, description.
            mNameField.setOnEditorActionListener(generateCustomFieldEditorActionListener(R.id.email_field));
        }

        if (mEmailField != null)
        {
            mEmailField.setHint(getString(R.string.email_label));
            mEmailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                    InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            mEmailField.setOnTouchListener(generateCustomFieldTouchListener(R.id.email_field));
            // Moving on from email targets the birth year row, and the editor listener turns that
            // into a click that opens the year picker.
            mEmailField.setOnEditorActionListener(generateCustomFieldEditorActionListener(R.id.birth_year_field));
        }

        if (mBirthYearField != null)
        {
            // A retained instance brings back the earlier pick. Only when there is none does the
            // field default to the current year, which the age check refuses (difference 0) until
            // another year is picked.
            if (TextUtils.isEmpty(mBirthYear))
                mBirthYear = Integer.toString(mCurrentYear);
            mBirthYearField.setText(mBirthYear);
            mBirthYearField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black_24dp, 0);
            // The field cannot take focus or show a cursor, so it cannot be typed into; the year
            // changes only through the picker opened by a click.
            mBirthYearField.setFocusable(false);
            mBirthYearField.setClickable(true);
            mBirthYearField.setCursorVisible(false);
            mBirthYearField.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Recording the birth year row makes requestCurrentFocus skip focusing an
                    // entry when the fragment resumes.
                    mCurrentFocusedContainerId = R.id.birth_year_field;
                    showBirthYearPicker();
                }
            });
        }

        if (mSubjectField != null)
        {
            mSubjectField.setHint(getString(R.string.subject_label));
            mSubjectField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                    InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
            mSubjectField.setOnTouchListener(generateCustomFieldTouchListener(R.id.subject_field));
            mSubjectField.setOnEditorActionListener(generateCustomFieldEditorActionListener(R.id.description_field));
        }

        // The description has no editor action listener, so it ends the Next chain. The weight of
        // 1.0 lets it take the leftover height when its parent is a LinearLayout.
        if (mDescriptionField != null)
        {
            mDescriptionField.setHint(getString(R.string.description_label));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            mDescriptionField.setLayoutParams(lp);
            mDescriptionField.setOnTouchListener(generateCustomFieldTouchListener(R.id.description_field));
            mDescriptionField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
    }

    /**
     * Set the label for the contact us info field row, followed by a colon.
     * @param fieldContainer The view containing all views pertaining to a specific contact us field
     * @param label The string for the field label
     */
    private void setContactUsFieldLabel(View fieldContainer, String label)
    {
        if (fieldContainer != null) {
            TextView labelView = (TextView) fieldContainer.findViewById(R.id.field_label);
            if (labelView != null)
            {
                // Appends a colon to the resource text, so a label "Email" is shown as "Email:".
                // Rows whose container or label view is missing are left unlabeled.
                labelView.setText(label.concat(":"));
            }
        }
    }

    /**
     * Registers one listener on the host activity that handles menu indices 0, 2 and 3; any other
     * index does nothing.
     */
    private void attachMenuOptionsEventListener()
    {
        ((bfgHelpCenterActivity) getActivity()).setBfgHelpCenterMenuOptionsClickListener(new bfgHelpCenterActivity.bfgHelpCenterMenuOptionsClickListener()
        {
            @Override
            public void onMenuOptionClicked(int menuItemIndex)
            {
                // Index 0 clears the form and cache and arms one automatic resend for the next
                // submission.
                if (menuItemIndex == 0)
                {
                    resetFieldValues();
                    mShouldRetrySubmission = true;
                }
                else if (menuItemIndex == 2)
                {
                    // Set the static variable to let Help Center Activity know a non-bfgHelpCenter screen is being shown for onPause, onStop, etc.
                    bfgManagerInternal.setIsShowingNonBfgActivity(true);

                    bfgKeyboardUtils.hideSoftKeyboard(getActivity());

                    // A negative id means no row is focused, so requestCurrentFocus hides the
                    // keyboard when the fragment resumes after the chooser.
                    mCurrentFocusedContainerId = -1;

                    Intent getContentIntent = new Intent();
                    getContentIntent.setType("image/*");
                    // Several images may be picked. The request code passed to
                    // startActivityForResult must match the one onActivityResult checks.
                    getContentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    getContentIntent.setAction(Intent.ACTION_GET_CONTENT);

                    Intent chooserIntent = Intent.createChooser(getContentIntent, "Add Attachments");

                    startActivityForResult(chooserIntent, 1602);

                    // The indicator stays up until onActivityResult dismisses it on a cancel, or
                    // the upload listener dismisses it once all uploads finish or one fails.
                    showLoadingIndicator();
                }
                else if (menuItemIndex == 3)
                {
                    mShouldRetrySubmission = true;
                    bfgKeyboardUtils.hideSoftKeyboard(getActivity());

                    mCurrentFocusedContainerId = -1;

                    // A reachability result of 0 is treated as offline and is checked before any
                    // field is validated.
                    if (bfgReachability.reachabilityForInternetConnection() == 0)
                    {
                        ((bfgHelpCenterActivity) getActivity()).showErrorAlertDialog(getString(R.string.error_header), getString(R.string.no_connection), null, null);
                    }
                    else if ((mNameField != null && !TextUtils.isEmpty(mNameField.getText().toString().trim())) &&
                            (mEmailField != null && !TextUtils.isEmpty(mEmailField.getText().toString().trim())) &&
                            (mSubjectField != null && !TextUtils.isEmpty(mSubjectField.getText().toString().trim())) &&
                            (mDescriptionField != null && !TextUtils.isEmpty(mDescriptionField.getText().toString().trim())))
                    {
                        // Reached only when all four text fields have non-blank trimmed text; the
                        // birth year is not part of that check. The email pattern is checked next,
                        // then the age. With current year Y, a birth year of Y-12 gives 12, which
                        // is refused with a dialog whose dismissal or button clears the form and
                        // leaves the screen; Y-13 gives 13 and passes.
                        if (!Patterns.EMAIL_ADDRESS.matcher(mEmailField.getText().toString().trim()).matches())
                        {
                            ((bfgHelpCenterActivity) getActivity()).showErrorAlertDialog(getString(R.string.invalid_email_warning));
                        }
                        else if (mCurrentYear - Integer.valueOf(mBirthYear) < 13) // must be at least 13 to use this program
                        {
                            ((bfgHelpCenterActivity) getActivity()).showErrorAlertDialog(getString(R.string.error_header), getResources().getString(R.string.coppa_failure_dialogue), new DialogInterface.OnDismissListener()
                            {
                                @Override
                                public void onDismiss(DialogInterface dialog)
                                {
                                    onCoppaDialogDismissed(dialog);
                                }
                            }, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    onCoppaDialogDismissed(dialog);
                                }
                            });
                        }
                        else
                        {
                            // Attachments are locked against removal while the request is in
                            // flight, and every failure path that gives up unlocks them. The
                            // identity receives the trimmed, lowercased email.
                            attachmentContainerHost.setAttachmentsDeletable(false);
                            showLoadingIndicator();
                            updateIdentity(mEmailField.getText().toString().trim().toLowerCase());
                            sendFeedback(false);
                        }
                    }
                    else
                        ((bfgHelpCenterActivity) getActivity()).showErrorAlertDialog(getResources().getString(R.string.empty_field_error_dialogue));
                }
            }
        });
    }

    /**
     * Used for failures that came with a response. It logs the status and reason under
     * "zendeskError"; callers pass the localized generic submission message as the body.
     */
    private void logZendeskSubmissionError(int zendeskResponseCode, String zendeskResponseReason, String zendeskResponseBody)
    {
        Hashtable<String, Object> dataTable = new Hashtable<String, Object>();

        dataTable.put("errorCode", zendeskResponseCode);
        dataTable.put("zendeskErrorResponse", zendeskResponseReason);
        dataTable.put("errorDescription", zendeskResponseBody);
        bfgReporting.sharedInstance().logGenericError("zendeskError", dataTable);
    }


    /**
     * Used when the error response is null, so only the description key is logged.
     */
    private void logZendeskSubmissionError(String zendeskResponseBody)
    {
        Hashtable<String, Object> dataTable = new Hashtable<String, Object>();
        dataTable.put("errorDescription", zendeskResponseBody);
        bfgReporting.sharedInstance().logGenericError("zendeskError", dataTable);
    }

    /**
     * Runs only while the fragment is attached. The form and static cache are cleared before
     * leaving through onBackPressed, so the entered details are not brought back later.
     */
    private void onCoppaDialogDismissed(DialogInterface dialog)
    {
        if (getActivity() != null) // just a safe guard
        {
            resetFieldValues();
            dialog.dismiss();
            getActivity().onBackPressed();
        }
    }

    /**
     * After a year is picked, the recorded row becomes the subject row and requestCurrentFocus
     * focuses it and shows the keyboard.
     */
    private void onYearPickerDismissed()
    {
        if (mSubjectField != null)
        {
            mCurrentFocusedContainerId = R.id.subject_field;
            requestCurrentFocus();
        }
    }

    /**
     * Pairs each collected value with a fixed numeric field id. Spend and last level are added
     * only when present, so the list holds 11 to 13 entries. The same list is also set on
     * ZendeskConfig before being returned for the request.
     */
    private List<CustomField> addCustomFields()
    {
        Float playerSpend = bfgGameReporting.sharedInstance().getPlayerSpend();
        String lastLevelPlayed = bfgGameReporting.sharedInstance().getLastLevelPlayed();
        // Both settings default to 0, giving "0.0". A stored 90000 becomes "1.5" after dividing by
        // 60000.0, and a playtime of 5400 becomes "1.5" after dividing by 3600.0.
        String sessionDurationInMinutes = String.valueOf(bfgSettings.getLong("session_duration", 0L) / 60000.0);
        String playtimeInHours = String.valueOf(bfgSettings.getLong("game_playtime", 0L) / 3600.0);
        // The stored first-launch value is passed to Date as milliseconds since the epoch, then
        // formatted with the constant's pattern.
        Date firstTimePlayedIn = new Date(bfgTimeManager.sharedInstance().getFirstLaunchDateTime());

        List<CustomField> customFieldList = new ArrayList<>();

        customFieldList.add(new CustomField(47912927L, mNameField.getText().toString().trim()));
        customFieldList.add(new CustomField(42265087L, bfgRave.sharedInstance().currentRaveId()));
        customFieldList.add(new CustomField(114097378474L, bfgSettings.getString("session_id", "")));
        customFieldList.add(new CustomField(114094160994L, "android " + Build.VERSION.RELEASE));
        customFieldList.add(new CustomField(114094159133L, Build.MODEL));
        customFieldList.add(new CustomField(114094159153L, bfgUtils.getAppVersionName()));
        customFieldList.add(new CustomField(48932648L, String.valueOf(bfgUtils.uid())));
        customFieldList.add(new CustomField(114094161034L, bfgHelpCenterConst.BFG_INSTALL_TIME_FORMAT.format(firstTimePlayedIn)));

        // can be null and will be checked for here
        if (playerSpend != null)
            customFieldList.add(new CustomField(114094159393L, Float.toString(playerSpend)));

        customFieldList.add(new CustomField(114094159193L, bfgRave.sharedInstance().getCurrentAuthenticatedPlugin()));

        if (!TextUtils.isEmpty(lastLevelPlayed))
            customFieldList.add(new CustomField(114094161074L, lastLevelPlayed));

        customFieldList.add(new CustomField(114094161094L, sessionDurationInMinutes));
        customFieldList.add(new CustomField(114094159213L, playtimeInHours));

        ZendeskConfig.INSTANCE.setCustomFields(customFieldList);

        return customFieldList;
    }

    /**
     * Returns true only when the next row is the birth year, which consumes the action after
     * opening the picker. Otherwise it returns false, so the default handling still moves focus.
     * The Tab check guards against a null event, since IME actions arrive without one.
     */
    private TextView.OnEditorActionListener generateCustomFieldEditorActionListener(final int nextContainer)
    {
        return new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_TAB)) || (actionId == EditorInfo.IME_ACTION_NEXT))
                {
                    mCurrentFocusedContainerId = nextContainer;

                    if (mCurrentFocusedContainerId == R.id.birth_year_field && mBirthYearField != null)
                    {
                        mBirthYearField.performClick();
                        return true;
                    }
                }

                return false;
            }
        };
    }

    /**
     * Only records the touched row for requestCurrentFocus; returning false lets the EditText
     * handle the touch as usual.
     */
    private View.OnTouchListener generateCustomFieldTouchListener(final int customFieldContainer)
    {
        return new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                mCurrentFocusedContainerId = customFieldContainer;

                return false;
            }
        };
    }

    /**
     * Years are listed newest first, and an item's index is its distance back from mCurrentYear.
     * With current year Y, the year Y-20 is preselected at index 20, and clicking index which sets
     * the year to Y-which.
     */
    private void showBirthYearPicker()
    {
        final int selectedYear = bfgTextUtils.parseInt(mBirthYear, mCurrentYear);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        bfgMontserratSemiBoldViews.bfgMontserratSemiBoldTextView titleView = new bfgMontserratSemiBoldViews.bfgMontserratSemiBoldTextView(mContext);
        // The click handler also closes the dialog and moves on to the subject row, so one tap
        // both picks and advances.
        builder.setSingleChoiceItems(new bfgYearPickerListViewAdapter(mContext, selectedYear), (mCurrentYear - selectedYear), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                mBirthYear = String.valueOf(mCurrentYear - which);
                mBirthYearField.setText(mBirthYear);
                dialog.dismiss();

                onYearPickerDismissed();
            }
        });
        titleView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The padding values come from dimension resources; the cast to int truncates any
        // fractional pixels.
        titleView.setPadding((int) getResources().getDimension(R.dimen.year_picker_title_padding_left), (int) getResources().getDimension(R.dimen.year_picker_title_padding_top), 0, 0); // right and bottom are always 0
        titleView.setText(getResources().getString(R.string.pick_birth_year_title));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21.0f);
        titleView.setTextColor(ContextCompat.getColor(mContext, R.color.black));
        builder.setCustomTitle(titleView);

        // The keyboard is hidden before the picker appears, so it does not stay over the dialog.
        bfgKeyboardUtils.hideSoftKeyboard(getActivity());

        builder.show();
    }

    /**
     * Initialize all parts to the attachments tool and register for any relative callbacks
     */
    private void initializeAttachmentsTool()
    {
        // Listeners and the upload helper are created only once, so a retained instance keeps
        // them when its view is rebuilt.
        if (attachmentContainerListener == null)
        {
            // Removing an attachment in the container drops it from the upload helper and from the
            // map, whose keys are file names.
            attachmentContainerListener = new AttachmentContainerHost.AttachmentContainerListener()
            {

                @Override
                public void attachmentRemoved(File attachment)
                {
                    imageUploadService.removeImage(attachment);
                    mCurrentSelectedAttachments.remove(attachment.getName());

                }
            };
        }

        if (imageUploadProgressListener == null)
        {
            imageUploadProgressListener = new ImageUploadHelper.ImageUploadProgressListener()
            {
                // The loading indicator shown when the chooser was launched closes only after
                // every selected image has finished uploading.
                @Override
                public void allImagesUploaded(Map<File, UploadResponse> attachmentsMap)
                {
                    dismissLoadingIndicator();
                }

                @Override
                public void imageUploaded(UploadResponse uploadResponse, BelvedereResult belvedereResult)
                {
                    // Marks the file as uploaded in the container once its upload succeeds.
                    attachmentContainerHost.setAttachmentUploaded(belvedereResult.getFile());
                }

                @Override
                public void imageUploadError(ErrorResponse errorResponse, BelvedereResult belvedereResult)
                {
                    bfgLog.e(getClass().getSimpleName(), String.format(Locale.US, "Image upload error; Reason: %s, Status: %s, isHttpError: %s",
                            errorResponse.getReason(), errorResponse.getStatus(), errorResponse.isHTTPError()));
                    dismissLoadingIndicator();
                    // A failed image is dropped from the map and the container, so it is neither
                    // cached on pause nor replayed on restore.
                    mCurrentSelectedAttachments.remove(belvedereResult.getFile().getName());
                    if (attachmentContainerHost != null)
                    {
                        attachmentContainerHost.removeAttachment(belvedereResult.getFile());
                    }

                    ((bfgHelpCenterActivity) getActivity()).showErrorAlertDialog(getString(R.string.generic_error_dialogue));

                }
            };
        }

        if (imageUploadService == null)
        {
            // Built once per retained instance, so uploaded images and their tokens survive view
            // rebuilds. onSuccess later swaps in a fresh helper.
            imageUploadService = new ImageUploadHelper(imageUploadProgressListener, ZendeskConfig.INSTANCE.provider().uploadProvider());
        }
        else
        {
            imageUploadService.setImageUploadProgressListener(imageUploadProgressListener);
        }

        // Bound to the current view each time, once the upload helper exists.
        attachmentContainerHost = (AttachmentContainerHost) mRootView.findViewById(com.zendesk.sdk.R.id.contact_fragment_attachments);
        attachmentContainerHost.setState(imageUploadService);
        attachmentContainerHost.setAttachmentContainerListener(attachmentContainerListener);

        // File names already in the map are skipped, so replaying the cached attachments in
        // restoreFieldValues adds no duplicate entries. The whole list is still handed to
        // AttachmentHelper to process and upload.
        imagesExtracted = new BelvedereCallback<List<BelvedereResult>>()
        {
            @Override
            public void success(List<BelvedereResult> result)
            {
                for (BelvedereResult file : result)
                {
                    if (!mCurrentSelectedAttachments.containsKey(file.getFile().getName()))
                    {
                        mCurrentSelectedAttachments.put(file.getFile().getName(), file);
                    }
                }

                SafeMobileSettings mobileSettings = ZendeskConfig.INSTANCE.getMobileSettings();
                AttachmentHelper.processAndUploadSelectedFiles(result, imageUploadService, getActivity(), attachmentContainerHost, mobileSettings);
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for this request code with data goes on to extract files. A
        // cancel or empty result closes the indicator shown when the chooser opened.
        if (requestCode == 1602 && resultCode == Activity.RESULT_OK && data != null)
        {
            ZendeskBelvedereProvider.INSTANCE.getBelvedere(getContext()).getFilesFromActivityOnResult(requestCode, resultCode, data, imagesExtracted);
        }
        else
        {
            dismissLoadingIndicator();
        }
    }

    /**
     * One non-cancelable dialog is reused, so the back key cannot dismiss it during uploads or
     * submission. Its window background is made transparent.
     */
    private void showLoadingIndicator()
    {
        if (mLoadingIndicator == null)
        {
            mLoadingIndicator = new ProgressDialog(mContext);
            mLoadingIndicator.setCancelable(false);

            if (mLoadingIndicator.getWindow() != null)
                mLoadingIndicator.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // The custom layout is set after show(), once the dialog has built its own content, and
        // replaces that content.
        mLoadingIndicator.show();
        mLoadingIndicator.setContentView(R.layout.bfg_transparent_progress_bar);

        ((bfgHelpCenterActivity) getActivity()).encapsulateDialogWindow(mLoadingIndicator);
    }

    /**
     * Does nothing when no indicator exists or it is already hidden, so every callback path can
     * call it.
     */
    private void dismissLoadingIndicator()
    {
        if (mLoadingIndicator != null && mLoadingIndicator.isShowing())
            mLoadingIndicator.dismiss();
    }

    /**
     * When hasCustomFieldError is true, only the name value is sent, under the same id that
     * addCustomFields uses first. The 422 retry path uses this to drop the rest.
     */
    private void sendFeedback(boolean hasCustomFieldError)
    {
        final CreateRequest createRequest = new CreateRequest();

        if (hasCustomFieldError)
        {   // default to adding only name field
            List<CustomField> customFields = new ArrayList<>();

            customFields.add(new CustomField(47912927L, mNameField.getText().toString().trim()));
            createRequest.setCustomFields(customFields);
        }
        else
        {
            createRequest.setCustomFields(addCustomFields());
        }

        createRequest.setDescription(mDescriptionField.getText().toString().trim());
        createRequest.setSubject(mSubjectField.getText().toString().trim());
        createRequest.setTicketFormId(ZendeskConfig.INSTANCE.getTicketFormId());
        createRequest.setMetadata(new DeviceInfo(mContext).getDeviceInfoAsMapForMetaData());

        // Tags from the mobile settings are attached only when the list is non-empty.
        if (ZendeskConfig.INSTANCE.getMobileSettings().getContactZendeskTags().size() > 0)
            createRequest.setTags(ZendeskConfig.INSTANCE.getMobileSettings().getContactZendeskTags());

        // Tokens come from images the helper has uploaded; a null list sends the request without
        // attachments.
        final List<String> attachmentTokens = imageUploadService.getUploadTokens();
        if (attachmentTokens != null)
        {
            createRequest.setAttachments(attachmentTokens);
        }

        ZendeskConfig.INSTANCE.provider().requestProvider().
                createRequest(createRequest, new SafeZendeskCallback<CreateRequest>(new ZendeskCallback<CreateRequest>()
                {
                    @Override
                    public void onError(ErrorResponse errorResponse)
                    {
                        // Copy the retry flag and clear it right away so that at most one retry is made.
                        boolean shouldRetry = mShouldRetrySubmission;
                        mShouldRetrySubmission = false;

                        if (errorResponse != null)
                        {
                            Integer errorStatus = errorResponse.getStatus();
                            String errorReason = errorResponse.getReason() == null ? "" : errorResponse.getReason();
                            String errorResponseBody = getResources().getString(R.string.zendesk_generic_submission_error);
                            bfgLog.e(TAG, "Error occurred while submitting feedback: \n"
                                    + "Error Status: " + errorStatus + "\n"
                                    + "Error Reason: " + errorReason + "\n"
                                    + "Error Body: " + errorResponseBody);

                            // With the flag armed, a 422 resends with only the name field, and any
                            // other status is logged and then resent with the full list. A second
                            // failure finds the flag cleared, so it closes the indicator, unlocks
                            // the attachments and shows the error dialog.
                            if (shouldRetry)
                            {
                                boolean fieldError = false;

                                // errorStatus is an Integer, which is unboxed for this comparison
                                // with 422.
                                if (errorStatus == 422)
                                {
                                    fieldError = true;
                                    bfgLog.w(TAG, "Invalid custom feedback fields - removing and retrying");
                                }
                                else
                                {
                                    logZendeskSubmissionError(errorStatus, errorReason, errorResponseBody);
                                }

                                sendFeedback(fieldError);
                            }
                            else
                            {
                                dismissLoadingIndicator();
                                attachmentContainerHost.setAttachmentsDeletable(true);
                                ((bfgHelpCenterActivity) getActivity()).showErrorAlertDialog(getResources().getString(R.string.generic_error_dialogue));
                            }
                        }
                        else // case for unknown error; log the generic ZD failure event and retry if applicable
                        {
                            // A null response is logged with the generic message and resent with
                            // the full field list if a retry is still armed.
                            logZendeskSubmissionError(getResources().getString(R.string.zendesk_generic_submission_error));

                            if (shouldRetry)
                            {
                                sendFeedback(false);
                            }
                            else
                            {
                                dismissLoadingIndicator();
                                attachmentContainerHost.setAttachmentsDeletable(true);
                                ((bfgHelpCenterActivity) getActivity()).showErrorAlertDialog(getResources().getString(R.string.generic_error_dialogue));
                            }
                        }
                    }

                    @Override
                    public void onSuccess(CreateRequest result)
                    {
                        bfgLog.d(TAG, "Feedback submitted successfully");

                        if (result != null && result.getId() != null)
                        {
                            // Records a comment count of 1 for the newly created request id.
                            ZendeskConfig.INSTANCE.storage().requestStorage().setCommentCount(result.getId(), 1);
                        }
                        else
                        {
                            bfgLog.e(TAG, "Attempted to store a null request in callback");
                        }

                        // Saves the trimmed, lowercased email under a settings key, and write()
                        // persists it.
                        bfgSettings.set("help_center_last_used_email", mEmailField.getText().toString().trim().toLowerCase());
                        bfgSettings.write();

                        // The form is cleared before the switch to the requests screen, so it is
                        // not restored on return. A fresh upload helper drops the sent images
                        // without deleting the uploads this request now refers to.
                        imageUploadService = new ImageUploadHelper(imageUploadProgressListener, ZendeskConfig.INSTANCE.provider().uploadProvider());
                        resetFieldValues();
                        ((bfgHelpCenterActivity) getActivity()).launchHelpCenterFragment("help_center_my_requests", true);

                        dismissLoadingIndicator();

                        // Re-arms a single automatic resend for the next submission.
                        mShouldRetrySubmission = true;
                    }
                }));
    }

    /**
     * Cache the current value of each field and the currently selected attachments.
     */
    private void storeFieldValues()
    {
        // The cache is marked filled even when every field is blank, so the next onResume always
        // restores from it.
        sCachedFieldValues.isEmpty = false;
        if (mNameField != null)
            sCachedFieldValues.name = mNameField.getText().toString().trim();

        if (mEmailField != null)
            sCachedFieldValues.email = mEmailField.getText().toString().trim();

        if (mSubjectField != null)
            sCachedFieldValues.subject = mSubjectField.getText().toString().trim();

        if (mDescriptionField != null)
            sCachedFieldValues.description = mDescriptionField.getText().toString().trim();

        if (mBirthYearField != null)
            sCachedFieldValues.birthYear = mBirthYearField.getText().toString().trim();

        // Shares the live map object with the cache instead of copying it.
        sCachedFieldValues.currentSelectedAttachments = mCurrentSelectedAttachments;
    }

    /**
     * Reset all stored field values
     */
    private void resetFieldValues()
    {
        if (mNameField != null)
            mNameField.setText("");

        if (mEmailField != null)
            mEmailField.setText("");

        if (mSubjectField != null)
            mSubjectField.setText("");

        if (mDescriptionField != null)
            mDescriptionField.setText("");

        // Reads the calendar again instead of using mCurrentYear, so the field shows the current
        // year.
        mBirthYear = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
        if (mBirthYearField != null)
            mBirthYearField.setText(mBirthYear);

        // Iterates over a copy, so the loop is unaffected if removing an attachment also changes
        // the map.
        for (BelvedereResult attachment : new ArrayList<>(mCurrentSelectedAttachments.values()))
        {
            imageUploadService.removeImage(attachment.getFile());
            attachmentContainerHost.removeAttachment(attachment.getFile());
        }

        // A new map leaves the old map object unchanged for anything else that still holds it.
        mCurrentSelectedAttachments = new HashMap<>();

        resetCache();
    }

    /**
     * This method restores values for each view based on what is currently stored in the cache.
     */
    private void restoreFieldValues()
    {
        // Empty or null cached strings become "", so every field is overwritten.
        if (mNameField != null)
            mNameField.setText(TextUtils.isEmpty(sCachedFieldValues.name) ? "" : sCachedFieldValues.name);

        if (mEmailField != null)
            mEmailField.setText(TextUtils.isEmpty(sCachedFieldValues.email) ? "" : sCachedFieldValues.email);

        if (mSubjectField != null)
            mSubjectField.setText(TextUtils.isEmpty(sCachedFieldValues.subject) ? "" : sCachedFieldValues.subject);

        if (mDescriptionField != null)
            mDescriptionField.setText(TextUtils.isEmpty(sCachedFieldValues.description) ? "" : sCachedFieldValues.description);

        mBirthYear = TextUtils.isEmpty(sCachedFieldValues.birthYear) ? Integer.toString(Calendar.getInstance().get(Calendar.YEAR)) : sCachedFieldValues.birthYear;
        if (mBirthYearField != null)
            mBirthYearField.setText(mBirthYear);

        // Because storeFieldValues shares the map object, this normally gets back the same map the
        // fragment held before pausing.
        mCurrentSelectedAttachments = sCachedFieldValues.currentSelectedAttachments;

        // Replays the cached attachments through the Belvedere callback so the container shows
        // them again and they are processed and uploaded again.
        if (imagesExtracted != null && mCurrentSelectedAttachments.size() > 0)
            imagesExtracted.success(new ArrayList<>(mCurrentSelectedAttachments.values()));

        // Emptying the cache after a restore stops a later onResume from restoring the same values
        // again without a pause between.
        resetCache();
    }

    /**
     * Reset the cache.  This includes setting each string to null, resetting the flag to indicate that the
     * cache does not contain anything as well as resetting the data that contains any currently selected
     * attachments by the user.
     */
    private static void resetCache()
    {
        // Static because the cache is a static field; it clears every cached value, including the
        // attachment map reference.
        sCachedFieldValues.isEmpty = true;
        sCachedFieldValues.name = null;
        sCachedFieldValues.email = null;
        sCachedFieldValues.subject = null;
        sCachedFieldValues.description = null;
        sCachedFieldValues.birthYear = null;
        sCachedFieldValues.currentSelectedAttachments = null;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saved on every pause, including when the image chooser is opened, so the text survives
        // the switch to another activity.
        storeFieldValues();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        ((bfgHelpCenterActivity) getActivity()).setIsShowingNonBfgActivity(false);

        // Restores only when the previous pause filled the cache, then requestCurrentFocus puts
        // focus back on the recorded row.
        if (!sCachedFieldValues.isEmpty)
            restoreFieldValues();

        requestCurrentFocus();
    }

    @Override
    public void onDestroyView()
    {
        // The dialog was built on the context of the old view, so it is closed and dropped;
        // showLoadingIndicator builds a new one for the next view.
        dismissLoadingIndicator();
        mLoadingIndicator = null;
        super.onDestroyView();
    }

    private void requestCurrentFocus()
    {
        // A negative id hides the keyboard. Otherwise the recorded row's entry gets focus and the
        // keyboard is shown, except for the birth year row, which only opens its picker on a
        // click.
        if (mCurrentFocusedContainerId < 0)
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        else
        {
            View fieldContainer = mRootView.findViewById(mCurrentFocusedContainerId);

            if (fieldContainer != null)
            {
                EditText fieldEntry = (EditText) fieldContainer.findViewById(R.id.field_entry);

                if (fieldEntry != null && mCurrentFocusedContainerId != R.id.birth_year_field)
                {
                    fieldEntry.requestFocus();
                    bfgKeyboardUtils.showSoftKeyboard(getActivity());
                }
            }
        }
    }

    private void updateIdentity(String email)
    {
        bfgLog.d(TAG, "Updating existing anonymous identity with an email address");

        // Only a stored anonymous identity is replaced. The new one carries the email, keeps the
        // old name if it has one, and is installed through setIdentity.
        Identity identity = ZendeskConfig.INSTANCE.storage().identityStorage().getIdentity();
        if (identity != null && identity instanceof AnonymousIdentity) {
            AnonymousIdentity storedIdentity = (AnonymousIdentity) identity;
            AnonymousIdentity.Builder identityBuilder = new AnonymousIdentity.Builder();

            identityBuilder.withEmailIdentifier(email);

            if (StringUtils.hasLength(storedIdentity.getName())) {
                identityBuilder.withNameIdentifier(storedIdentity.getName());
            }

                ZendeskConfig.INSTANCE.setIdentity(identityBuilder.build());
        } else {
            // Any other identity, or none, is left unchanged, and only a debug line is logged.
            bfgLog.d("FacebookSDK", "No valid identity found ");
        }

    }
}
