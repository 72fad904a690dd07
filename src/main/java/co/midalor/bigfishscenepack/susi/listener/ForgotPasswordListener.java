/*
 * Receives the account server's answer to a password reset request.
 */
package co.midalor.bigfishscenepack.susi.listener;

import co.midalor.bigfishscenepack.susi.model.ForgotPasswordResponse;

public interface ForgotPasswordListener extends ResponseListener<ForgotPasswordResponse> {
}
