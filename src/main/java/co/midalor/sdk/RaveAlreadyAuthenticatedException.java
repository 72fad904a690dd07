/*
 * Signals an attempt to log in while a user is already authenticated.
 */
package co.midalor.sdk;

public class RaveAlreadyAuthenticatedException extends RaveException {
    public RaveAlreadyAuthenticatedException() {
        super("The current user is already authenticated");
    }
}
