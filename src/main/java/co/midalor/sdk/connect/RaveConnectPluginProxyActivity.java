package co.midalor.sdk.connect;

import android.app.Activity;
import android.content.Intent;

/**
 * Handed to a third-party login SDK in place of the current activity: activity results are
 * started through the plugin, so they come back into the plugin's onActivityResult. Everything
 * else goes to the host activity.
 */
public class RaveConnectPluginProxyActivity extends Activity {
    private final RaveConnectPlugin plugin;

    public RaveConnectPluginProxyActivity(RaveConnectPlugin plugin, Activity host) {
        this.plugin = plugin;
        attachBaseContext(host);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        plugin.startActivityForResult(intent, requestCode);
    }
}
