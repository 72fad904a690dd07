package co.midalor.sdk.internal;

/**
 * Operations of the me/user managers report through one callback set before each call.
 */
public interface IOperationManager {
    interface IOperationCallback {
        void error(int errorType, String message);
        void publishResult(int id, Object result);
    }
}
