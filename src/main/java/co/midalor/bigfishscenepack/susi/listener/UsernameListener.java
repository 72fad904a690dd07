/*
 * Receives the account server's answer to a user name change.
 */
package co.midalor.bigfishscenepack.susi.listener;

import co.midalor.bigfishscenepack.susi.model.UsernameResponse;

public interface UsernameListener extends ResponseListener<UsernameResponse> {
}
