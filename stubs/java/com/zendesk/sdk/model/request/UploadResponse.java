// Stand-in for the Zendesk support SDK 1.x's UploadResponse (not served by a registry): the token
// an uploaded attachment is known by.
package com.zendesk.sdk.model.request;

public class UploadResponse {
    private final String token;

    public UploadResponse(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
