/*
 * Base class for dialog-style scenes. It builds its content by loading the scene XML and CSS files
 * that each subclass names into the root view, then reports how the scene closed to an optional
 * DismissHandler. A tap on the "dismiss" element or a call to dismiss() marks the scene cancelled
 * before finishing it. onStop then passes the inverse of that flag to the handler, but only once
 * the scene is finished. The stored Activity is set at construction and replaced whenever
 * setContext receives an Activity.
 */
package co.midalor.bigfishscenepack.ui.scene;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.sdk.RaveSceneContext;

public abstract class BigFishDialogScene extends RaveSceneContext {

    private Activity mActivity;
    protected DismissHandler mDismissHandler;
    /**
     * Set only by the two dismiss paths and never cleared, so once it is set, every later finished
     * stop reports false.
     */
    private boolean mCancelled;

    public interface DismissHandler {
        public void onDismiss(boolean confirmed);
    }

    public BigFishDialogScene(Activity activity) {
        super(activity);

        mActivity = activity;

        // Registered in the constructor so every subclass gets the dismiss tap; in this
        // constructor the handler stays null unless a subclass assigns the protected field.
        addOnTapListener("dismiss", new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                mCancelled = true;
                finish();
            }
        });
    }

    public BigFishDialogScene(Activity activity, DismissHandler dismissHandler) {
        super(activity);

        mActivity = activity;
        mDismissHandler = dismissHandler;

        addOnTapListener("dismiss", new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                mCancelled = true;
                finish();
            }
        });
    }

    /**
     * @see co.midalor.sdk.RaveSceneContext#createDefaultRootView()
     */
    @Override
    public ViewGroup createDefaultRootView() {
        return super.createDefaultRootView();
    }

    public void dismiss() {
        mCancelled = true;
        finish(false);
    }

    public Activity getActivity() {
        return mActivity;
    }

    protected abstract String getCSSResourceFileName();

    protected abstract String getXmlResourceFileName();

    public abstract void onSceneViewCreated(ViewGroup view);

    /**
     * The XML is loaded into the root view first so the stylesheet applies to the elements it
     * creates.
     */
    protected void onSetupContentView(ViewGroup rootView) {

        loadSceneXML(getXmlResourceFileName(), rootView);
        applyCSS(getCSSResourceFileName(), rootView);

    }

    /**
     * @see co.midalor.sdk.RaveSceneContext#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();

        // The handler receives false when the scene was closed by dismiss() or the dismiss tap,
        // and true otherwise.
        if ((isFinished()) && (mDismissHandler != null)) {
            mDismissHandler.onDismiss(!mCancelled);
        }

    }

    /**
     * @see co.midalor.sdk.RaveSceneContext#setContext(android.content.Context)
     */
    @Override
    public void setContext(Context context) {
        super.setContext(context);

        // Any other kind of Context keeps the previously stored Activity.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    public void showErrorAlertDialog(String... errors) {
    }

    public void showMessageAlertDialog(String... messages) {
    }
}
