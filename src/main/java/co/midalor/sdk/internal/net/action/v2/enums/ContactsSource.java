package co.midalor.sdk.internal.net.action.v2.enums;

/** Where contacts posted to the login server come from. */
public enum ContactsSource {
    GG, CONTACTS, FACEBOOK
}
