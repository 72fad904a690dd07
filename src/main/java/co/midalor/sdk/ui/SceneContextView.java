package co.midalor.sdk.ui;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.R;
import co.midalor.sdk.RaveSceneContext;

/**
 * The view that hosts a scene over the activity's content. It takes the whole window, so the game
 * below gets no touches, and hands the back key to its scene.
 */
public class SceneContextView extends FrameLayout {
    private final Activity mActivity;
    private RaveSceneContext mSceneContext;
    private boolean mIsDialog;
    private FrameLayout.LayoutParams mSceneLayoutParams;
    private boolean mResumed;

    public SceneContextView(Activity activity) {
        super(activity);
        mActivity = activity;
        setId(R.id.scene_fragment_content);
        setClickable(true);
        setFocusableInTouchMode(true);
    }

    public void setIsDialog(boolean isDialog) {
        mIsDialog = isDialog;
    }

    public boolean isDialog() {
        return mIsDialog;
    }

    public void setSceneContext(RaveSceneContext sceneContext) {
        mSceneContext = sceneContext;
    }

    public RaveSceneContext getSceneContext() {
        return mSceneContext;
    }

    public void setSceneLayoutParams(FrameLayout.LayoutParams layoutParams) {
        mSceneLayoutParams = layoutParams;
    }

    /** Builds the scene's views and puts them on top of the activity. */
    public void show() {
        View root = mSceneContext.createDefaultRootView();
        addView(root, mSceneLayoutParams != null ? mSceneLayoutParams
                : new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mActivity.addContentView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        requestFocus();
        MidaLor.getManager().getSceneViewManager().push(this);
        mSceneContext.onStart();
        resume();
        mSceneContext.onViewAdded();
    }

    public boolean isInWindow() {
        return getParent() != null;
    }

    /** Takes the scene off the screen and ends it. */
    public void close() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        MidaLor.getManager().getSceneViewManager().remove(this);
        pause();
        mSceneContext.onStop();
        mSceneContext.onDestroy();
    }

    /** The scene is paused while another (non-dialog) scene covers it. */
    public void pause() {
        if (mResumed) {
            mResumed = false;
            mSceneContext.onPause();
        }
    }

    public void resume() {
        if (!mResumed) {
            mResumed = true;
            mSceneContext.onResume();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                mSceneContext.onBackPressed();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
