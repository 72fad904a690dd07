package com.telvator.bfglib.bfgreporting;

import com.telvator.kanji.KanjiStart;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * For the reporting tests: the MTS events the stand-in server received.
 */
public class MtsEvents {
    /**
     * The events on the path with the event type and data.eventName (null: any name).
     */
    public static List<JSONObject> received(StandInServer server, String pathPrefix, String eventType, String eventName) throws Exception {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (StandInServer.Request r : server.requests(pathPrefix)) {
            JSONObject body = r.json();
            if (eventType.equals(body.optString("eventType"))
                    && (eventName == null || eventName.equals(body.getJSONObject("data").optString("eventName")))) {
                found.add(body);
            }
        }
        return found;
    }

    /**
     * The first such event, waiting for it while the program runs; null if none came.
     */
    public static JSONObject await(KanjiStart start, String pathPrefix, String eventType, String eventName) throws Exception {
        start.await(() -> {
            try {
                return !received(start.server, pathPrefix, eventType, eventName).isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
        List<JSONObject> found = received(start.server, pathPrefix, eventType, eventName);
        return found.isEmpty() ? null : found.get(0);
    }
}
