// Stand-in for the Upsight SDK's UpsightMilestoneEvent (not served by a registry): record() keeps
// the milestone's scope in memory for tests to read; nothing is sent anywhere, so no billboard
// content comes back for it.
package com.upsight.android.analytics.event.milestone;

import com.upsight.android.UpsightContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UpsightMilestoneEvent {
    private static final List<String> sRecorded = Collections.synchronizedList(new ArrayList<String>());

    public static Builder createBuilder(String scope) {
        return new Builder(scope);
    }

    public static List<String> getRecorded() {
        return sRecorded;
    }

    public static class Builder {
        private final String scope;

        Builder(String scope) {
            this.scope = scope;
        }

        public void record(UpsightContext upsight) {
            sRecorded.add(scope);
        }
    }
}
