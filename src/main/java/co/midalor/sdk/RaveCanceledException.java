/*
 * A RaveException for canceled operations; its error code stays 0.
 */
package co.midalor.sdk;

public class RaveCanceledException extends RaveException {
    public RaveCanceledException(String message) {
        super(message);
    }
}
