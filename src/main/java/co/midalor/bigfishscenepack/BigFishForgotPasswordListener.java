/*
 * Callback that ends the forgot password scene and hands back the email field's text.
 */
package co.midalor.bigfishscenepack;

import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveException;

public interface BigFishForgotPasswordListener {
    void onSceneComplete(RaveCallbackResult result, RaveException exception, String email);
}
