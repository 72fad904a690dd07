/*
 * Checks which host the reporting code talks to. Custom events are posted under the telemetry path
 * for the app's package on the test server, and start-up settings are fetched from a path ending
 * in the package name and app version code. setUp launches, and tearDown closes only when that
 * launch succeeded. sent scans the requests to a path and returns the first whose body parses as
 * JSON with eventName standInProbe, skipping all others.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.kanji.KanjiStart;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class bfgReportingServerTest {
    private KanjiStart start;

    @Before
    public void setUp() throws Exception {
        start = KanjiStart.launch();
    }

    @After
    public void tearDown() throws Exception {
        // start is null when the launch in setUp threw, and closing it then would bury the real
        // failure under a NullPointerException.
        if (start != null) {
            start.close();
        }
    }

    @Test
    public void customEventIsPostedToTheTelemetryHostSetInSettings() throws Exception {
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        data.put("level", "3");

        bfgReporting.sharedInstance().logCustomEvent("standInProbe", data);

        String path = "/telemetry/custom/v1/" + start.activity().getPackageName();
        assertTrue("no custom event reached " + path, start.await(() -> sent(path) != null));
        JSONObject event = sent(path);
        assertEquals("custom", event.getString("eventType"));
        assertEquals("3", event.getJSONObject("data").getJSONObject("eventData").getString("level"));
    }

    @Test
    public void startupSettingsComeFromTheServerNamedByMtsServerdomain() throws Exception {
        String packageName = start.activity().getPackageName();

        // app_store_id equal to the package name shows that the settings from the server were
        // applied.
        assertTrue(start.await(() -> packageName.equals(bfgSettings.getString("app_store_id", null))));
        assertTrue(start.server.requests("/startup/settings/v1/").get(0).path.endsWith("/" + packageName + "/" + bfgUtils.getAppVersionCode()));

        // With mts_serverdomain cleared, standardizeGetURL puts its default host in place of
        // VAR_SERVER, which gives the address asserted below.
        bfgSettings.set("mts_serverdomain", null);
        assertEquals("https://mobile.gamestudio.example/startup/settings/v1",
                bfgUtils.standardizeGetURL("mts_serverdomain", "https://mobile.gamestudio.example", "VAR_SERVER/startup/settings/v1"));
    }

    private JSONObject sent(String path) {
        for (StandInServer.Request request : start.server.requests(path)) {
            try {
                JSONObject body = new JSONObject(request.body);
                if ("standInProbe".equals(body.getJSONObject("data").optString("eventName"))) {
                    return body;
                }
            } catch (Exception notTheProbe) {
            }
        }
        return null;
    }
}
