/*
 * Launches the target carried in its extras once and reports each outcome, a result or a failed
 * launch, through RaveSceneContext.dispatchProxyResult before finishing. An intent sender takes
 * priority over a plain intent, and when both are set the intent goes along as the sender's
 * fill-in intent.
 */
package co.midalor.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import co.midalor.sdk.RaveSceneContext;

/**
 * Transparent activity that starts an intent (or intent sender) for a result and hands the result
 * to RaveSceneContext's proxy result listeners.
 */
public class RaveSceneProxyActivity extends Activity {
    public static final String EXTRA_INTENT = "co.midalor.sdk.ui.proxy.intent";
    public static final String EXTRA_INTENT_SENDER = "co.midalor.sdk.ui.proxy.intentSender";
    public static final String EXTRA_REQUEST_CODE = "co.midalor.sdk.ui.proxy.requestCode";
    public static final String EXTRA_FLAGS = "co.midalor.sdk.ui.proxy.flags";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the target was already started and its result still arrives in
        // onActivityResult, so launching again would start it twice.
        if (savedInstanceState != null) {
            return;
        }
        Intent intent = getIntent();
        int requestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, 0);
        Intent target = intent.getParcelableExtra(EXTRA_INTENT);
        IntentSender sender = intent.getParcelableExtra(EXTRA_INTENT_SENDER);
        try {
            if (sender != null) {
                // The array must hold flagsMask, flagsValues and extraFlags in that order; a
                // missing or short array throws, and the catch below turns that into a canceled
                // result.
                int[] flags = intent.getIntArrayExtra(EXTRA_FLAGS);
                startIntentSenderForResult(sender, requestCode, target, flags[0], flags[1], flags[2]);
            } else {
                startActivityForResult(target, requestCode);
            }
        } catch (Exception e) {
            // A failed launch is still reported, as canceled with no data, so the waiting listener
            // hears back.
            RaveSceneContext.dispatchProxyResult(requestCode, RESULT_CANCELED, null);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        RaveSceneContext.dispatchProxyResult(requestCode, resultCode, data);
        finish();
    }
}
