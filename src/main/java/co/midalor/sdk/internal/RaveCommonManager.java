package co.midalor.sdk.internal;

/**
 * Facade over the common API controller; no operation of it is in use.
 */
public class RaveCommonManager {
    public RaveCommonManager(RaveSessionMediator mediator) {
    }
}
