package co.midalor.sdk.internal;

/**
 * Facade over the applications API controller; no operation of it is in use.
 */
public class RaveApplicationManager {
    private final RaveSessionMediator mediator;

    public RaveApplicationManager(RaveSessionMediator mediator) {
        this.mediator = mediator;
    }
}
