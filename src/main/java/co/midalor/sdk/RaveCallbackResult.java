/*
 * The three outcomes a callback can report: success, error, or canceled.
 */
package co.midalor.sdk;

public enum RaveCallbackResult {
    RESULT_SUCCESSFUL, RESULT_ERROR, RESULT_CANCELED
}
