package co.midalor.sdk.internal;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveRootViewSource;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.internal.cache.RaveCachePolicy;
import co.midalor.sdk.internal.config.JsonSettingsLoader;
import co.midalor.sdk.internal.config.ManifestSettingsLoader;
import co.midalor.sdk.internal.dao.DaoMaster;
import co.midalor.sdk.internal.dao.DaoSession;
import co.midalor.sdk.internal.db.DbOpenHelper;
import co.midalor.sdk.internal.net.RaveServerGateway;
import co.midalor.sdk.internal.net.ServerType;
import co.midalor.sdk.internal.net.action.v2.CommonApiController;
import co.midalor.sdk.internal.net.action.v2.applications.ApplicationApiController;
import co.midalor.sdk.internal.net.action.v2.me.MeApiController;
import co.midalor.sdk.internal.net.action.v2.users.UserApiController;
import co.midalor.sdk.internal.net.controllers.AbsApiController;
import co.midalor.sdk.internal.net.controllers.ManagersController;
import co.midalor.sdk.internal.net.servers.rave.RaveServer;
import co.midalor.sdk.internal.scheduler.RaveScheduler;
import co.midalor.sdk.ui.RaveSceneClient;
import co.midalor.sdk.ui.RaveSceneViewManager;
import co.midalor.util.logger.RaveLog;

import de.greenrobot.dao.AbstractDao;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

/**
 * RaveSystemManager is the singleton class that manages all the internals of Rave SDK. It takes care of initialization
 * as well and rest of the injection points.
 *
 */
public class RaveSystemManager {

    private static final String TAG = RaveSystemManager.class.getSimpleName();

    private static final String DB_NAME = "rave-core-db";

    /**
     * Volatile is needed for the double-checked locking in getInstance(). Without it, another
     * thread could see the reference before the constructor's writes are visible.
     */
    private static volatile RaveSystemManager mInstance = null;
    private static final Object mLock = new Object();

    // We only need internet permission and network access.
    private static final String[] requiredAutoGrantPermissions = { Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE };

    // We need reading contacts and storage permission on older apis. Log errors if they're not listed in the manifest.
    private static final String[] requiredOldAPIPermissions = { Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE };

    private static boolean isInitializedInternal = false;

    private RaveSessionMediator mMediator;

    private ManagersController mManagerController;

    private RaveCachePolicy cachePolicy;

    private RaveSceneViewManager sceneViewManager;

    private RaveSceneClient sceneClient;

    private RaveMeManager mMeManager;

    private RaveUserManager mUserManager;

    private RaveCommonManager mCommonManager;

    private RaveServerGateway serverGateway;

    private RaveApplicationManager mApplicationManager;

    private RaveConfigManager mConfigManager;

    private RaveScheduler scheduler;

    private RaveDeviceIDManager deviceIdManager;

    private Activity mCurrentActivity;

    private RaveRootViewSource rootViewSource;

    /**
     * Constructor (empty)
     */
    private RaveSystemManager() {
    }

    /**
     * Checks required permissions necessary for functionality.
     * @param context Context to use for PackageManager.
     * @return true if a required permission is missing; false otherwise.
     */
    private static boolean checkPermissions( Context context ){
        // The setting SkipPermissionChecks turns this into a no-op that returns false. Settings
        // must therefore be loaded before this runs, which init() does.
        String packageName = context.getPackageName();
        PackageManager localPackageManager = context.getPackageManager();
        boolean permissionFailure = false;
        if ( !RaveSettings.getAsBoolean( RaveSettings.Android.SkipPermissionChecks ) ){
            // Each missing permission is logged and the loop keeps going, so one call reports
            // every gap, not just the first.
            for (String permission : requiredAutoGrantPermissions) {
                if (localPackageManager.checkPermission(permission, packageName) != PackageManager.PERMISSION_GRANTED) {
                    RaveLog.e(TAG, "Required permission: '" + permission + "' not granted. Please add this to AndroidManifest.xml");
                    permissionFailure = true;
                }
            }

            // These are logged whenever they are not granted, but they only fail the check on API
            // 22 (LOLLIPOP_MR1) or lower. From API 23 they are granted at runtime, so a missing
            // grant at startup is normal.
            for ( String permission : requiredOldAPIPermissions ){
                if ( localPackageManager.checkPermission( permission, packageName ) != PackageManager.PERMISSION_GRANTED ){
                    RaveLog.e(TAG, "Required permission: '" + permission + "' not granted. Please add this to AndroidManifest.xml");
                    if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 ){
                        permissionFailure = true;
                    }
                }
            }
        }

        return permissionFailure;
    }

    /**
     * @return The singleton instance of {@link RaveSystemManager}
     */
    public static RaveSystemManager getInstance() {
        // The first check skips the lock once the instance exists. The second, inside the lock,
        // stops two racing threads from each building an instance.
        if (mInstance == null) {
            synchronized (mLock){
                if (mInstance == null) {
                    mInstance = new RaveSystemManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Method to initialize and return an instance of {@link SQLiteDatabase}
     *
     * @param context
     * @return An instance of {@link SQLiteDatabase}
     */
    private SQLiteDatabase getSQLiteDatabase(Context context) {
        DbOpenHelper helper = new DbOpenHelper(context, DB_NAME, null);
        // This opens or creates the database file and can throw if it cannot be opened for
        // writing.
        SQLiteDatabase db = helper.getWritableDatabase();
        return db;
    }

    public static boolean isInitializedInternal() {
        return isInitializedInternal;
    }

    public static void setIsInitializedInternal(boolean isInitializedInternal) {
        RaveSystemManager.isInitializedInternal = isInitializedInternal;
    }

    /**
     * Method to clear cache for an entity
     *
     * @param clazz The class of the {@link de.greenrobot.dao.AbstractDao} for which cache is to be cleared
     */
    public void clearEnityCache(Class<?> clazz) {
        // Clears every row of that entity's table. If the session returns no DAO for the class,
        // nothing happens.
        AbstractDao<?, ?> dao = mMediator.getDaoSession().getDao(clazz);
        if (dao != null) {
            dao.deleteAll();
        }
    }

    protected void controllerRegistry(Class<? extends AbsApiController<?>> clazz)
            throws IllegalArgumentException,
            NoSuchMethodException,
            InstantiationException,
            IllegalAccessException,
            InvocationTargetException,
            Exception {
        // Before init() creates the controller, registration is silently skipped.
        if (mManagerController != null) {
            mManagerController.addToRegistry(clazz);
        }
    }

    public void destroy() {
        if (mMediator != null) {
            try {
                // A failure to close is logged and swallowed, so the singleton reset below still
                // happens.
                mMediator.getDaoSession().getDatabase().close();
            } catch (Throwable e) {
                RaveLog.e(TAG, e.getMessage(), e);
            }
        }
        // The next getInstance() builds a fresh manager. Callers still holding this object keep
        // using the old one.
        mInstance = null;
        RaveSystemManager.setIsInitializedInternal(false);
    }

    /**
     * Method to return the application's context
     *
     * @return The application context
     */
    public Context getApplicationContext() {
        return getMediator().getContext();
    }

    /**
     * Method to return the {@link RaveApplicationManager} for this session
     *
     * @return The {@link RaveApplicationManager} for this session
     */
    public RaveApplicationManager getApplicationManager() {
        // Built lazily against the current mediator. init() nulls this so it is rebuilt after a
        // re-init.
        if (mApplicationManager == null) {
            mApplicationManager = new RaveApplicationManager(mMediator);
        }
        return mApplicationManager;
    }

    public RaveCachePolicy getCachePolicy() {
        return cachePolicy;
    }

    /**
     * Method to return the {@link RaveCommonManager} for this session
     *
     * @return The {@link RaveCommonManager} for this session
     */
    public RaveCommonManager getCommonManager() {
        if (mCommonManager == null) {
            mCommonManager = new RaveCommonManager(mMediator);
        }
        return mCommonManager;
    }

    /**
     * Method to get the {@link RaveConfigManager} for this object
     *
     * @return The {@link RaveConfigManager} for this object
     */
    public RaveConfigManager getConfigManager() {
        return mConfigManager;
    }

    /**
     * Method to return current activity.
     * @return The current activity (or item at the top of the activity stack)
     */
    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    /**
     * @return the manager for device ID
     */
    public RaveDeviceIDManager getDeviceIdManager() {
        if (deviceIdManager == null)
            deviceIdManager = new RaveDeviceIDManager(mMediator.getContext());
        return deviceIdManager;
    }

    /**
     * Method to return the {@link RaveMeManager} for this session
     *
     * @return The {@link RaveMeManager} for this session
     */
    public RaveMeManager getMeManager() {
        if (mMeManager == null) {
            mMeManager = new RaveMeManager(mMediator);
        }
        return mMeManager;
    }

    /**
     * Method to get the {@link co.midalor.sdk.internal.RaveSessionMediator} for this object
     *
     * @return The {@link co.midalor.sdk.internal.RaveSessionMediator} for this object
     */
    public RaveSessionMediator getMediator() {
        return mMediator;
    }

    public <T> T getRegisteredController(Class<T> clazz) {
        // Returns null before init() has created the controller.
        return mManagerController == null ? null : mManagerController.getController(clazz);
    }

    /**
     * Returns the root view source.
     * @return The root view source, or null if none was set.
     */
    public RaveRootViewSource getRootViewSource() {
        return rootViewSource;
    }

    public RaveSceneViewManager getSceneViewManager() {
        if (sceneViewManager == null) {
            sceneViewManager = new RaveSceneViewManager(mMediator.getContext());
        }

        return sceneViewManager;
    }

    public RaveScheduler getScheduler() {
        if (scheduler == null) {
            scheduler = new RaveScheduler();
        }
        return scheduler;
    }

    public RaveServerGateway getServerGateway() {
        return serverGateway;
    }

    /**
     * Method to return the {@link RaveUserManager} for this session
     *
     * @return The {@link RaveUserManager} for this session
     */
    public RaveUserManager getUsersManager() {
        if (mUserManager == null) {
            mUserManager = new RaveUserManager(mMediator);
        }
        return mUserManager;
    }

    /**
     * Method to init rave internal systems.
     *
     * @param context
     */
    public void init(Context context, InputStream configIStream) throws Exception {
        RaveLog.i( TAG, "Rave Social SDK 3.4.3 initializing on " + Build.MODEL + " API " + Build.VERSION.SDK_INT );

        //1, Mediator
        RaveSessionMediator previousMediator = mMediator;
        mMediator = new RaveSessionMediator();
        mMediator.setContext(context);
        // An open database from a previous init is reused; otherwise a writable one is opened.
        SQLiteDatabase db = (previousMediator != null && previousMediator.getDaoSession() != null)
                ? previousMediator.getDaoSession().getDatabase() : null;
        if (db == null || !db.isOpen()) {
            db = getSQLiteDatabase(context);
        }
        // DaoMaster wraps the writable database; the session hands out the per-entity
        // DAOs.
        DaoMaster daoMaster = new DaoMaster(db);
        DaoSession daoSession = daoMaster.newSession();
        mMediator.setDaoSession(daoSession);

        //2, Configuration / Build Variables / Runtime Configuration
        ManifestSettingsLoader manifestLoader = new ManifestSettingsLoader(context);
        // Both loaders must run before the permission check and the required-settings check, which
        // read the loaded values.
        manifestLoader.loadSettings();
        JsonSettingsLoader jsonLoader = new JsonSettingsLoader(context, configIStream);
        jsonLoader.loadSettings();

        if ( checkPermissions( context ) ){
            // The mediator and database are already set up at this point, so a failure here leaves
            // them in place.
            throw RaveException.exception( "Required permissions not set in Android manifest.  Please check log for more info." );
        }

        RaveSettings.checkRequiredSettings();
        String serverURL = RaveSettings.get( RaveSettings.General.ServerURL );
        // Drops a single trailing slash, e.g. "host/" becomes "host", but "host//" only becomes
        // "host/". The trimmed value is written back so later readers see it too.
        if ( serverURL.endsWith( "/" ) ){
            serverURL = serverURL.substring(0, serverURL.length() - 1);
            RaveSettings.set( RaveSettings.General.ServerURL, serverURL );
        }

        //3, Service managers
        mManagerController = new ManagersController(context.getApplicationContext());
        mMediator.setManagersController(mManagerController);
        // The RAVE server is registered before the API controllers that talk through the service
        // manager.
        mManagerController.getServiceManager().registerServerByType(ServerType.RAVE, new RaveServer(context));

        controllerRegistry(MeApiController.class);
        controllerRegistry(UserApiController.class);
        controllerRegistry(CommonApiController.class);
        controllerRegistry(ApplicationApiController.class);

        //4, Server Gateway
        serverGateway = new RaveServerGateway( context );

        //5, Facade Objects
        mMeManager = null;
        mUserManager = null;
        mCommonManager = null;
        mApplicationManager = null;
        scheduler = null;

        //6, Other Managers
        if (deviceIdManager == null) {
            // Only the first creation calls init(). Later inits just swap in the new context.
            deviceIdManager = new RaveDeviceIDManager(context);
            deviceIdManager.init();
        } else {
            deviceIdManager.setContext(context);
        }


        // Created only once. A re-init keeps the existing instance and the mediator it was given.
        if (mConfigManager == null) {
            mConfigManager = new RaveConfigManager(context, mMediator);
        }

        if (sceneViewManager == null) {
            sceneViewManager = new RaveSceneViewManager(context);
        }

        if (cachePolicy == null) {
            cachePolicy = new RaveCachePolicy(context);
        }
        // This runs on every init, including when the policy object is reused.
        cachePolicy.onRaveInit();
        // Replaced on each init. onStart() and onStop() use whichever client was created last.
        sceneClient = new RaveSceneClient(context);
    }

    /**
     * Method to be called by library user when he invokes the onStart() method of his {@link android.app.Activity}
     *
     * @param activity The calling {@link android.app.Activity}
     */
    public void onStart(Activity activity) {
        // Nothing happens until the initialized flag is set through
        // setIsInitializedInternal(true).
        if (RaveSystemManager.isInitializedInternal()) {
            MidaLor.getManager().setCurrentActivity(activity);
            getSceneViewManager().onStart( activity);
            getScheduler().checkTasksAndExecute();
            sceneClient.start();
        }
    }

    /**
     * Method to be called by library user when he invokes the onStop() method of his {@link android.app.Activity}
     *
     * @param activity The calling {@link android.app.Activity}
     */
    public void onStop(Activity activity) {
        Activity currentRaveActivity = getCurrentActivity();
        // Stops the scene when the stopping activity is the current one, or when either is
        // unknown. An older activity stopping after a newer one has started leaves the scene
        // running.
        if (sceneClient != null && (activity == null || currentRaveActivity == null || activity == currentRaveActivity)) {
            sceneClient.stop();
            getSceneViewManager().onStop();
        }
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }

    public void setRootViewSource(RaveRootViewSource rootViewSource) {
        this.rootViewSource = rootViewSource;
    }
}
