package co.midalor.sdk;

/**
 * A connect plugin is missing or cannot work in this build or configuration.
 */
public class RavePluginConfigurationException extends RaveException {
    public RavePluginConfigurationException(String message) {
        super(message);
    }
}
