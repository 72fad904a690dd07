// Stand-in for the Zendesk support SDK 1.x's SafeMobileSettings (not served by a registry): the
// help desk's settings for this app; the stand-in help desk sets no contact tags.
package com.zendesk.sdk.model.settings;

import java.util.ArrayList;
import java.util.List;

public class SafeMobileSettings {
    private final List<String> contactZendeskTags;

    public SafeMobileSettings(List<String> contactZendeskTags) {
        this.contactZendeskTags = contactZendeskTags != null ? contactZendeskTags : new ArrayList<String>();
    }

    public List<String> getContactZendeskTags() {
        return contactZendeskTags;
    }
}
