/*
 * Callback with an activity result's request code, result code and data.
 */
package co.midalor.sdk.ui;

import android.content.Intent;

public interface ProxyResultListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
