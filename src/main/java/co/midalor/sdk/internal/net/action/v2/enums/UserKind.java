/*
 * User kinds for the v2 calls; ACTIVE is the only value.
 */
package co.midalor.sdk.internal.net.action.v2.enums;

public enum UserKind {
    ACTIVE
}
