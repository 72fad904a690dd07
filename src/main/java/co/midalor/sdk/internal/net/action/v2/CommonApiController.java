/*
 * Ties the base controller to ServerType.RAVE, so getServer finds the RaveServer registered under
 * that type.
 */
package co.midalor.sdk.internal.net.action.v2;

import co.midalor.sdk.internal.net.ServerType;
import co.midalor.sdk.internal.net.controllers.AbsApiController;
import co.midalor.sdk.internal.net.controllers.ManagersController;
import co.midalor.sdk.internal.net.servers.rave.RaveServer;

/** The login server's common calls; none is in use. */
public class CommonApiController extends AbsApiController<RaveServer> {
    /**
     * Public and taking only the ServiceManager, as ManagersController.addToRegistry requires.
     */
    public CommonApiController(ManagersController.ServiceManager services) {
        super(services, ServerType.RAVE);
    }
}
