// Stand-in for the Zendesk support SDK 1.x's resource class com.zendesk.sdk.R (not served by a
// registry): as in a merged app build, the library's id is the app's own id of the same name
// (declared by the contact form's layout).
package com.zendesk.sdk;

public final class R {
    public static final class id {
        public static final int contact_fragment_attachments = com.telvator.bfglib.R.id.contact_fragment_attachments;
    }
}
