// Stand-in for the Zendesk SDK's ErrorResponseAdapter (not served by a registry): an error that
// did not come from an HTTP answer.
package com.zendesk.service;

public class ErrorResponseAdapter implements ErrorResponse {
    private final String reason;

    public ErrorResponseAdapter(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }

    public int getStatus() {
        return -1;
    }

    public boolean isHTTPError() {
        return false;
    }
}
