/*
 * Progress indicator: shown with a message and cancel handler, updated, then dismissed.
 */
package co.midalor.sdk.ui;

public interface RaveProgressDisplay {
    interface CancelHandler {
        void onCancel();
    }

    void show(CharSequence message, CancelHandler cancel);

    void setMessage(CharSequence message);

    void dismiss();
}
