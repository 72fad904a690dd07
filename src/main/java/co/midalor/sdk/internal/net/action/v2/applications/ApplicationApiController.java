/*
 * Ties the base controller to ServerType.RAVE, so its getServer finds the RaveServer registered
 * under that type.
 */
package co.midalor.sdk.internal.net.action.v2.applications;

import co.midalor.sdk.internal.net.ServerType;
import co.midalor.sdk.internal.net.controllers.AbsApiController;
import co.midalor.sdk.internal.net.controllers.ManagersController;
import co.midalor.sdk.internal.net.servers.rave.RaveServer;

/** The login server's application calls; none is in use. */
public class ApplicationApiController extends AbsApiController<RaveServer> {
    /**
     * Public and taking only the ServiceManager, the constructor ManagersController.addToRegistry
     * looks up.
     */
    public ApplicationApiController(ManagersController.ServiceManager services) {
        super(services, ServerType.RAVE);
    }
}
