package co.midalor.sdk.internal.net.action.v2.enums;

/** What identifies the contacts posted. */
public enum ContactsPostField {
    USERNAMES, EMAILS
}
