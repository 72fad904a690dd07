// Stand-in for the Facebook Android SDK 4.x's LoggingBehavior (a sign-in service's SDK, not rebuilt).
package com.facebook;

public enum LoggingBehavior {
    CACHE, APP_EVENTS, DEVELOPER_ERRORS, GRAPH_API_DEBUG_WARNING, GRAPH_API_DEBUG_INFO
}
