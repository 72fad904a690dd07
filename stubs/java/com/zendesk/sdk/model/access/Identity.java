// Stand-in for the Zendesk support SDK 1.x's Identity (not served by a registry).
package com.zendesk.sdk.model.access;

public interface Identity {
}
