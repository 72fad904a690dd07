/*
 * A RaveException with error code fixed at 3 that keeps the given message.
 */
package co.midalor.sdk;

public class RaveNoNetworkException extends RaveException {
    public RaveNoNetworkException(String message) {
        super(3, new String[] { message });
    }
}
