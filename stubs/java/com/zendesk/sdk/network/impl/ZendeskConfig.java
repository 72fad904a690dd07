// Stand-in for the Zendesk support SDK 1.x's ZendeskConfig (not served by a registry): the SDK's
// configuration, its help desk providers (ProviderStore) and its storage (StorageStore).
package com.zendesk.sdk.network.impl;

import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.model.settings.SafeMobileSettings;
import com.zendesk.sdk.storage.StorageStore;

import java.util.List;

public enum ZendeskConfig {
    INSTANCE;

    private final ProviderStore providerStore = new ProviderStore();
    private final StorageStore storageStore = new StorageStore();
    private final SafeMobileSettings mobileSettings = new SafeMobileSettings(null);
    private volatile List<CustomField> customFields;

    public ProviderStore provider() {
        return providerStore;
    }

    public StorageStore storage() {
        return storageStore;
    }

    public SafeMobileSettings getMobileSettings() {
        return mobileSettings;
    }

    public void setIdentity(Identity identity) {
        storageStore.identityStorage().storeIdentity(identity);
    }

    public void setCustomFields(List<CustomField> customFields) {
        this.customFields = customFields;
    }

    public List<CustomField> getCustomFields() {
        return customFields;
    }

    /** The stand-in help desk has no ticket forms. */
    public Long getTicketFormId() {
        return null;
    }
}
