/*
 * Holder of the context, DAO session and API controllers that one session's managers share.
 * Nothing is set by construction, so each getter returns null until its setter runs. Managers read
 * the fields on every use, so a replacement takes effect for later calls.
 */
package co.midalor.sdk.internal;

import android.content.Context;

import co.midalor.sdk.internal.dao.DaoSession;
import co.midalor.sdk.internal.net.controllers.ManagersController;

/**
 * What the managers of one SDK session share: context, database session and API controllers.
 */
public class RaveSessionMediator {
    private Context context;
    private DaoSession daoSession;
    private ManagersController managersController;

    public Context getContext() { return context; }
    public void setContext(Context context) { this.context = context; }
    public DaoSession getDaoSession() { return daoSession; }
    public void setDaoSession(DaoSession daoSession) { this.daoSession = daoSession; }
    public ManagersController getManagersController() { return managersController; }
    public void setManagersController(ManagersController managersController) { this.managersController = managersController; }
}
