/*
 * Hosts one scene, shown through a SceneContextView and filled by XMLSceneLoader. It keeps the
 * maps that let scene code find views by XML id, widget builders by element id and tap handlers by
 * tap id. Every way of closing (finish, back, dismissAll) ends in complete. complete runs only
 * once: it marks the context finished, tells the listener whether the scene was canceled, then
 * closes the view. Activity results come back through a static listener list, and each scene's
 * listener passes only its own request code on to that scene's onActivityResult.
 */
package co.midalor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import co.midalor.sdk.ui.ProxyResultListener;
import co.midalor.sdk.ui.RaveSceneListener;
import co.midalor.sdk.ui.RaveSceneProxyActivity;
import co.midalor.sdk.ui.SceneContextView;
import co.midalor.xmlscene.XMLSceneLoader;
import co.midalor.xmlscene.util.XMLSceneUtils;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A scene: a screen built from a scene XML file and a CSS file, shown over the current activity.
 * Views are found by their XML id, taps are routed by tap id, and widgets by the id of their element.
 */
public class RaveSceneContext {
    /**
     * Shared by every scene context; each access locks the list itself.
     */
    private static final List<ProxyResultListener> sProxyResultListeners = new ArrayList<ProxyResultListener>();

    private Context mContext;
    private SceneContextView mView;
    private RaveSceneListener mListener;
    /**
     * Set once by complete; later completions are ignored, so the listener fires and the view
     * closes at most once.
     */
    private boolean mFinished;
    /**
     * One handler per tap id; registering again under the same id replaces the earlier handler.
     */
    private final Map<String, View.OnClickListener> mTapListeners = new HashMap<String, View.OnClickListener>();
    /**
     * Filled by hashTaggedIds; a later view with the same XML id replaces the earlier entry.
     */
    private final Map<String, View> mXmlViews = new HashMap<String, View>();
    /**
     * One element id can hold several builders, kept in the order they were added.
     */
    private final Map<String, List<IXMLSceneConcreteViewBuilder>> mBuilders = new HashMap<String, List<IXMLSceneConcreteViewBuilder>>();

    public RaveSceneContext(Activity activity) {
        mContext = activity;
    }

    /** Builds the root the scene's layout is loaded into. */
    public ViewGroup createDefaultRootView() {
        return new FrameLayout(mContext);
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void show() {
        // Casts the context to an Activity, so show needs setContext to have left an Activity in
        // place.
        SceneContextView view = new SceneContextView((Activity) mContext);
        view.setSceneContext(this);
        setSceneContextView(view);
        view.show();
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onViewAdded() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Back closes the scene as canceled. */
    public void onBackPressed() {
        callbackSceneComplete(true);
    }

    /** A null listener removes the tap handler of that tap id. */
    public void addOnTapListener(String tapId, View.OnClickListener listener) {
        if (listener == null) {
            mTapListeners.remove(tapId);
        } else {
            mTapListeners.put(tapId, listener);
        }
    }

    /** Runs the handler registered for the tap id at the time of the tap, if any. */
    public void onTap(String tapId, View view) {
        // The handler is looked up at tap time, so handlers added or removed after the view is
        // built still take effect.
        View.OnClickListener listener = mTapListeners.get(tapId);
        if (listener != null) {
            listener.onClick(view);
        }
    }

    public void loadSceneXML(String xmlFileName, ViewGroup parent) {
        XMLSceneLoader.loadSceneXML(this, xmlFileName, parent);
    }

    public void applyCSS(String cssFileName, ViewGroup root) {
        XMLSceneLoader.applyCSS(this, cssFileName, root);
    }

    public View findViewByXMLId(String xmlId) {
        return mXmlViews.get(xmlId);
    }

    public List<?> findBuildersById(String xmlId) {
        List<IXMLSceneConcreteViewBuilder> builders = mBuilders.get(xmlId);
        // An unknown id gets a new empty list instead of null, so callers can iterate without a
        // check; anything added to that list is not stored.
        return builders != null ? builders : new ArrayList<IXMLSceneConcreteViewBuilder>();
    }

    /** Records the builder of a widget element under the element's id. */
    public void addBuilder(String xmlId, IXMLSceneConcreteViewBuilder builder) {
        if (!mBuilders.containsKey(xmlId)) {
            mBuilders.put(xmlId, new ArrayList<IXMLSceneConcreteViewBuilder>());
        }
        mBuilders.get(xmlId).add(builder);
    }

    /** Indexes the XML ids of the subtree, so findViewByXMLId finds them. */
    public void hashTaggedIds(View root) {
        String xmlId = XMLSceneUtils.getXMLId(root);
        if (xmlId != null) {
            mXmlViews.put(xmlId, root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            // Depth first: a parent is indexed before its children, so a child with the same XML
            // id wins.
            for (int i = 0; i < group.getChildCount(); i++) {
                hashTaggedIds(group.getChildAt(i));
            }
        }
    }

    /** The localized text of the key from the scene assets, the key itself when absent. */
    public String getLocalizedString(CharSequence key) {
        return RaveAssetsContext.getInstance().getString(mContext, key).toString();
    }

    public void finish() {
        finish(true);
    }

    /** Closes the scene; a scene closed this way completes as not canceled. */
    public void finish(boolean animate) {
        complete(false);
    }

    public boolean isFinished() {
        return mFinished;
    }

    /** Closes every shown scene, the top one first, each as canceled. */
    public void dismissAll() {
        // Copied so the loop works on a fixed snapshot even if closing a view alters the manager's
        // list.
        List<SceneContextView> views = new ArrayList<SceneContextView>(MidaLor.getManager().getSceneViewManager().getViews());
        // Walks from the end, so the top scene closes first: with views A, B, C the order is C, B,
        // A.
        for (int i = views.size() - 1; i >= 0; i--) {
            views.get(i).getSceneContext().callbackSceneComplete(true);
        }
        // This context closes last; if it was also in the list, the mFinished check makes this
        // second call do nothing.
        callbackSceneComplete(true);
    }

    protected void callbackSceneComplete(boolean canceled) {
        complete(canceled);
    }

    private void complete(boolean canceled) {
        if (mFinished) {
            return;
        }
        // Set before the listener runs, so a listener that calls finish again returns at once.
        mFinished = true;
        if (mListener != null) {
            mListener.onSceneComplete(canceled, null);
        }
        if (mView != null) {
            mView.close();
        }
    }

    public void setListener(RaveSceneListener listener) {
        mListener = listener;
    }

    public SceneContextView getView() {
        return mView;
    }

    public void setSceneContextView(SceneContextView view) {
        mView = view;
    }

    public void clearFocus() {
        if (mView != null) {
            mView.clearFocus();
        }
    }

    public void closeSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && mView != null) {
            imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);
        }
    }

    /** The result comes back to this scene's onActivityResult. */
    public void startActivityForResult(Intent intent, int requestCode) {
        // The listener is registered before the proxy starts, so no result can arrive while nobody
        // is listening.
        addProxyResultListener(sceneResultListener(requestCode));
        startProxyActivityForResult((Activity) mContext, intent, requestCode);
    }

    public void startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent,
                                           int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
        addProxyResultListener(sceneResultListener(requestCode));
        startProxyIntentSenderForResult((Activity) mContext, intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
    }

    /**
     * Each listener answers only its own request code and removes itself on the first match, so it
     * handles one result at most.
     */
    private ProxyResultListener sceneResultListener(final int requestCode) {
        return new ProxyResultListener() {
            @Override
            public void onActivityResult(int resultRequestCode, int resultCode, Intent data) {
                if (resultRequestCode == requestCode) {
                    removeProxyResultListener(this);
                    // RaveSceneContext.this calls the scene's method, not the anonymous listener's
                    // own onActivityResult.
                    RaveSceneContext.this.onActivityResult(resultRequestCode, resultCode, data);
                }
            }
        };
    }

    public static void addProxyResultListener(ProxyResultListener listener) {
        synchronized (sProxyResultListeners) {
            sProxyResultListeners.add(listener);
        }
    }

    public static void removeProxyResultListener(ProxyResultListener listener) {
        synchronized (sProxyResultListeners) {
            sProxyResultListeners.remove(listener);
        }
    }

    /** Hands a result caught by the proxy activity to every registered listener. */
    public static void dispatchProxyResult(int requestCode, int resultCode, Intent data) {
        List<ProxyResultListener> listeners;
        synchronized (sProxyResultListeners) {
            // Copied under the lock and called outside it, so a listener that removes itself
            // during dispatch does not disturb the loop.
            listeners = new ArrayList<ProxyResultListener>(sProxyResultListeners);
        }
        for (ProxyResultListener listener : listeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void startProxyActivityForResult(Activity activity, Intent intent, int requestCode) {
        // The target intent and the request code travel as extras, so the result can later be
        // matched to the listener waiting for it.
        Intent proxy = new Intent(activity, RaveSceneProxyActivity.class);
        proxy.putExtra(RaveSceneProxyActivity.EXTRA_INTENT, intent);
        proxy.putExtra(RaveSceneProxyActivity.EXTRA_REQUEST_CODE, requestCode);
        // Started with plain startActivity, so the host activity itself receives no result for
        // this request.
        activity.startActivity(proxy);
    }

    public static void startProxyIntentSenderForResult(Activity activity, IntentSender intent, int requestCode, Intent fillInIntent,
                                                       int flagsMask, int flagsValues, int extraFlags) {
        Intent proxy = new Intent(activity, RaveSceneProxyActivity.class);
        proxy.putExtra(RaveSceneProxyActivity.EXTRA_INTENT_SENDER, intent);
        // The fill-in intent travels under the same EXTRA_INTENT key that a plain intent uses.
        proxy.putExtra(RaveSceneProxyActivity.EXTRA_INTENT, fillInIntent);
        proxy.putExtra(RaveSceneProxyActivity.EXTRA_REQUEST_CODE, requestCode);
        // The three flag values travel as one array, in the order mask, values, extra.
        proxy.putExtra(RaveSceneProxyActivity.EXTRA_FLAGS, new int[] { flagsMask, flagsValues, extraFlags });
        activity.startActivity(proxy);
    }
}
