package co.midalor.sdk.internal;

/**
 * Facade over the applications API controller; no operation of it is in use.
 */
public class RaveApplicationManager {
    public RaveApplicationManager(RaveSessionMediator mediator) {
    }
}
