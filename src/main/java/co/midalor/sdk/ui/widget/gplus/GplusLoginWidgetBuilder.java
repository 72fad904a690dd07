package co.midalor.sdk.ui.widget.gplus;

import co.midalor.sdk.ui.widget.facebook.FacebookLoginWidgetBuilder;

/** "Sign in with Google" button: the same login through the Google+ connect plugin. */
public class GplusLoginWidgetBuilder extends FacebookLoginWidgetBuilder {
    public static final String PEGASUS_XML_TAG_NAME = "gplus-login-widget";

    @Override
    protected String getPluginKeyName() {
        return "Google+";
    }
}
