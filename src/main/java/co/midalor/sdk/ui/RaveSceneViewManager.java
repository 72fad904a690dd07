package co.midalor.sdk.ui;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The stack of scenes shown over the current activity, bottom first.
 */
public class RaveSceneViewManager {
    public enum ViewManagerState { STOPPED, STARTED }

    private final List<SceneContextView> mViews = new ArrayList<SceneContextView>();
    private ViewManagerState mState = ViewManagerState.STOPPED;

    public RaveSceneViewManager(Context context) {
    }

    public void onStart(Activity activity) {
        mState = ViewManagerState.STARTED;
    }

    public void onStop() {
        mState = ViewManagerState.STOPPED;
    }

    public ViewManagerState getState() {
        return mState;
    }

    /** A new non-dialog scene pauses the one it covers. */
    public void push(SceneContextView view) {
        SceneContextView covered = getTopNonDialogView();
        mViews.add(view);
        if (covered != null && !view.isDialog()) {
            covered.pause();
        }
    }

    /** Removing the top non-dialog scene resumes the one below. */
    public void remove(SceneContextView view) {
        boolean wasTop = view == getTopNonDialogView();
        mViews.remove(view);
        SceneContextView uncovered = getTopNonDialogView();
        if (wasTop && uncovered != null) {
            uncovered.resume();
        }
    }

    public List<SceneContextView> getViews() {
        return mViews;
    }

    /** The topmost scene that is not a dialog (such as the progress display), or null. */
    public SceneContextView getTopNonDialogView() {
        for (int i = mViews.size() - 1; i >= 0; i--) {
            if (!mViews.get(i).isDialog()) {
                return mViews.get(i);
            }
        }
        return null;
    }
}
