/*
 * Gives a core manager its Android context and a step run at SDK init.
 */
package co.midalor.sdk.internal.core;

import android.content.Context;

import co.midalor.sdk.RaveCompletionListener;

public interface RaveCoreManager {
    void onRaveInit(RaveCompletionListener listener);
    void setContext(Context context);
}
