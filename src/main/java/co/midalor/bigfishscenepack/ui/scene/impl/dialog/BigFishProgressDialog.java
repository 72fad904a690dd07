/*
 * Shows a modal progress dialog with a status message and an optional cancel button, built from
 * the ProgressWidget XML and CSS on top of a modal-window layer. createDefaultRootView loads that
 * layer and makes its overlay transparent. It then passes the "content-view" element to
 * onSetupContentView and onSceneViewCreated, which marks the dialog active and applies the stored
 * message and cancel-button visibility. Cancel taps, dismiss taps and the back key (only while
 * cancel is visible) notify the CancelHandler if one is set, and reset the shared visibility to
 * GONE.
 */
package co.midalor.bigfishscenepack.ui.scene.impl.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.midalor.bigfishscenepack.ui.scene.BigFishDialogScene;
import co.midalor.sdk.ui.RaveProgressDisplay;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

public class BigFishProgressDialog extends BigFishDialogScene {

    public static final String SCENE_NAME = "Progress";

    public static final String FRAGMENT_TAG = BigFishProgressDialog.class.getName();

    public static final String PROGRESS_WIDGET_XML_FILE_NAME = "ProgressWidget.xml";

    public static final String PROGRESS_WIDGET_CSS_FILE_NAME = "ProgressWidget.css";

    private static final String TAG = BigFishProgressDialog.class.getSimpleName();

    /**
     * Each instance has its own tap wrappers, which its constructor points at that instance's
     * handlers, so taps reach the dialog that was tapped.
     */
    private final OnClickListenerWrapper mOnCancelTapListener = new OnClickListenerWrapper();

    private final OnClickListenerWrapper mOnDismissTapListener = new OnClickListenerWrapper();

    /**
     * Static, so a value set on one dialog is shared by every instance and is applied by the next
     * dialog whose view is created; each cancel path resets it to GONE.
     */
    private static int sCancelButtonVisibility = View.GONE;

    private static ViewGroup sRootView;

    /**
     * Set only once the scene view exists; before that, setMessage just stores the text and
     * onSceneViewCreated shows it later.
     */
    private boolean mIsActive;

    private CharSequence mMessage;

    private RaveProgressDisplay.CancelHandler mCallback;

    public BigFishProgressDialog(final Activity activity) {
        super(activity);
        addOnTapListener("cancel", mOnCancelTapListener);
        addOnTapListener("dismiss", mOnDismissTapListener);
        // Cancel tap: notify the handler, hide cancel for later dialogs, then finish(true); the
        // dismiss tap below does the same but ends with dismiss().
        mOnCancelTapListener.mListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (mCallback != null) {
                    mCallback.onCancel();
                }
                sCancelButtonVisibility = View.GONE;
                finish(true);
            }
        };
        mOnDismissTapListener.mListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (mCallback != null) {
                    mCallback.onCancel();
                }
                sCancelButtonVisibility = View.GONE;
                dismiss();
            }
        };
    }

    public static void initializeProgressDialog(final Context context) {

    }

    @Override
    public ViewGroup createDefaultRootView() {
        ViewGroup rootView = super.createDefaultRootView();
        if (rootView instanceof ViewGroup) {
            ViewGroup modalLayer = rootView;
            loadSceneXML("ModalWindowWidget.xml", modalLayer);
            applyCSS("ModalWindowWidget.css", modalLayer);
            // The overlay is made transparent only when the modal layer has exactly one child;
            // with zero or several children the loaded background stays.
            if (modalLayer.getChildCount() == 1) {
                View overlay = modalLayer.getChildAt(0);
                if (overlay != null) {
                    overlay.setBackgroundColor(Color.TRANSPARENT);
                }

            }
            View contentView = findViewByXMLId("content-view");
            if (contentView instanceof ViewGroup) {
                onSetupContentView((ViewGroup) contentView);
                // Ids are hashed after the content view is set up and before onSceneViewCreated,
                // which looks up the status label and cancel button by XML id.
                hashTaggedIds(rootView);
                onSceneViewCreated((ViewGroup) contentView);
            }
        }
        return rootView;
    }

    @Override
    protected String getCSSResourceFileName() {
        return PROGRESS_WIDGET_CSS_FILE_NAME;
    }

    @Override
    protected String getXmlResourceFileName() {
        return PROGRESS_WIDGET_XML_FILE_NAME;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the cancel button is hidden, so a dialog without a visible cancel
        // button cannot be closed this way.
        if (sCancelButtonVisibility == View.VISIBLE) {
            if (mCallback != null) {
                mCallback.onCancel();
            }
            sCancelButtonVisibility = View.GONE;
            dismiss();
        }

    }

    @Override
    public void onSceneViewCreated(final ViewGroup view) {
        mIsActive = true;
        updateMessage();
        setCancelButtonVisibility(sCancelButtonVisibility);
    }

    public void setCallback(final RaveProgressDisplay.CancelHandler callback) {
        mCallback = callback;
    }

    /**
     * Only GONE and VISIBLE are accepted; INVISIBLE or any other value returns early, leaving both
     * the stored value and the button unchanged. If the button is not found, the value is still
     * stored and onSceneViewCreated applies it later.
     */
    public void setCancelButtonVisibility(final int visibility) {
        if (visibility == View.GONE || visibility == View.VISIBLE) {
            sCancelButtonVisibility = visibility;
        }
        else {
            return;
        }
        View cancelButton = findViewByXMLId("cancel-button");
        if (cancelButton != null) {
            cancelButton.setVisibility(visibility);
        }
    }

    public void setMessage(final CharSequence message) {
        mMessage = message;
        if (mIsActive) {
            updateMessage();
        }
    }

    /**
     * Sets the label to mMessage, which may be null; if the status-label element is missing or not
     * a TextView, it only logs an error.
     */
    private void updateMessage() {
        View messageView = findViewByXMLId("status-label");
        if (messageView instanceof TextView) {
            ((TextView) messageView).setText(mMessage);
        }
        else {
            RaveLog.e(TAG, "Error finding status label");
        }
    }

    /**
     * Forwards the click to mListener when it is set; while it is null, taps do nothing.
     */
    private static final class OnClickListenerWrapper implements View.OnClickListener {
        private View.OnClickListener mListener;

        @Override
        public final void onClick(final View view) {
            if (mListener != null) {
                mListener.onClick(view);
            }
        }
    }

    public static class Builder extends AbsPWidgetBuilder {
        public static final String PEGASUS_XML_TAG_NAME = "progress-widget";

    }
}
