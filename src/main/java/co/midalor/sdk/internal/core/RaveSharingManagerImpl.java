/*
 * Sends a share through the connect plugin registered for a source. Each contact's id in that
 * source is collected, and the plugin shares to those ids. Every request id the plugin returns
 * becomes a RaveShareRequest tagged with the source. Results and errors reach the listener through
 * callSafely.
 */
package co.midalor.sdk.internal.core;

import android.content.Context;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.connect.RaveConnectPluginShareRequestsListener;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveSharingManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Shares through a plugin to the contacts' ids in that plugin's source.
 */
public class RaveSharingManagerImpl extends RaveCoreSupport implements RaveSharingManager {
    private static final String TAG = "RaveSharingManager";

    public RaveSharingManagerImpl(Context context) {
        super(context);
    }

    @Override
    public void shareVia(final String source, List<RaveContact> contacts, String subject, String shareExtras,
            final RaveShareRequestsListener listener) {
        RaveConnectPlugin plugin = MidaLor.authenticationManager.getConnectPlugin(source);
        if (plugin == null || !plugin.supportsShare()) {
            // A missing plugin, or one that cannot share, fails at once with a configuration error
            // and a null result, and the plugin is not called.
            callSafely(TAG, null, listener, new RavePluginConfigurationException("Sharing is not available through " + source));
            return;
        }
        List<String> userIds = new ArrayList<String>();
        if (contacts != null) {
            for (RaveContact contact : contacts) {
                // Contacts with no id for this source are skipped, so if none have one the plugin
                // is asked to share to an empty list.
                String id = contact.getExternalIds().get(source);
                if (id != null) {
                    userIds.add(id);
                }
            }
        }
        plugin.share(userIds, subject, shareExtras, new RaveConnectPluginShareRequestsListener() {
            @Override
            public void onComplete(List<String> requestIds, List<String> failedIds, RaveException exception) {
                List<RaveShareRequest> requests = new ArrayList<RaveShareRequest>();
                // Null request ids give an empty list rather than null, and the plugin's
                // exception, if any, is passed along with whatever requests were made.
                if (requestIds != null) {
                    for (String requestId : requestIds) {
                        requests.add(new RaveShareRequest(source, requestId));
                    }
                }
                callSafely(TAG, requests, listener, exception);
            }
        });
    }
}
