package co.midalor.sdk;

/**
 * Supplies the root view scenes are placed in; kept by the system manager.
 */
public interface RaveRootViewSource {
}
