/*
 * Receives the account server's answer to a sign-up request.
 */
package co.midalor.bigfishscenepack.susi.listener;

import co.midalor.bigfishscenepack.susi.model.SignUpResponse;

public interface SignUpListener extends ResponseListener<SignUpResponse> {
}
