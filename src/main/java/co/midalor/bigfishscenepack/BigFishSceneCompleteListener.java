/*
 * Callback that ends a sign-up flow and carries the age check result with it.
 */
package co.midalor.bigfishscenepack;

import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveException;

public interface BigFishSceneCompleteListener {
    void onSceneComplete(RaveCallbackResult result, BigFishSignUpData signUpData, RaveException exception);
}
