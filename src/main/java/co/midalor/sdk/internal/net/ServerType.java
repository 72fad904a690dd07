/*
 * Server types a controller can name; RAVE is the login server.
 */
package co.midalor.sdk.internal.net;

public enum ServerType {
    RAVE
}
