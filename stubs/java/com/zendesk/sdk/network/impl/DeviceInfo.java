// Stand-in for the Zendesk support SDK 1.x's DeviceInfo (not served by a registry): the device
// facts sent with a request as its metadata.
package com.zendesk.sdk.network.impl;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class DeviceInfo {
    public DeviceInfo(Context context) {
    }

    public Map<String, String> getDeviceInfoAsMapForMetaData() {
        Map<String, String> info = new HashMap<String, String>();
        info.put("device_os", Build.VERSION.RELEASE);
        info.put("device_api", String.valueOf(Build.VERSION.SDK_INT));
        info.put("device_model", Build.MODEL);
        info.put("device_manufacturer", Build.MANUFACTURER);
        return info;
    }
}
