package co.midalor.sdk.core;

/** Decides whether two accounts are merged. */
public interface RaveMergePolicy {
    interface RaveMergeDecisionListener {
        void mergeDecision(boolean merge);
    }
}
