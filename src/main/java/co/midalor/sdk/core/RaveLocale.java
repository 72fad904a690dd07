package co.midalor.sdk.core;

import java.util.Locale;

/**
 * The language and region the SDK uses, from the device's locale.
 */
public class RaveLocale {
    private final Locale locale;

    public RaveLocale(Locale locale) {
        this.locale = locale;
    }

    public String getLanguage() {
        return locale.getLanguage();
    }

    public String getRegion() {
        return locale.getCountry();
    }
}
