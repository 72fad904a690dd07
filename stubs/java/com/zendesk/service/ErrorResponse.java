// Stand-in for the Zendesk SDK's ErrorResponse (not served by a registry).
package com.zendesk.service;

public interface ErrorResponse {
    String getReason();

    int getStatus();

    boolean isHTTPError();
}
