/*
 * Callback for an asynchronous operation, given the RaveException it produced, if any.
 */
package co.midalor.sdk;

public interface RaveCompletionListener {
    void onComplete(RaveException exception);
}
