package co.midalor.bigfishscenepack.susi.listener;

import java.net.SocketTimeoutException;

/** Gets the account server's answer, or null and the timeout when the server did not answer. */
public interface ResponseListener<T> {
    void onResponse(T response, SocketTimeoutException exception);
}
