/*
 * Static helpers that let the rest of the app reach Android platform features through one shared
 * instance. initializeWithActivity must run first with the KanjiActivity: it stores that activity
 * and its GL surface view, and the other methods read them to reach the context, window or view
 * tree. The helpers control the screen wake state, show a loading spinner through the UI thread,
 * report the device model, language, tablet size and DPI, forward events to MgReporting, and move
 * a wallpaper image into external storage and the media gallery.
 */
package com.telvator.kanji;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class MgAndroidTools {
    static private final String TAG = "SAMPLESTUDIO";
    /**
     * Static, so the one view set by initializeWithActivity is shared by every caller; a null
     * value turns the wake lock and spinner helpers into no-ops.
     */
    private static KanjiGLSurfaceView glView;
    /**
     * Non-null exactly while a spinner is attached to the view tree; start and stop use it to
     * avoid adding a second spinner or removing one that is absent.
     */
    private static ProgressBar loadingSpinnerView = null;

    private String packageName;
    private static MgAndroidTools z_sharedInstance = null;

    private Activity rootController;
    private BfgLibPurchaseWrapper purchaseController;

    public Activity getRootController() {
        return rootController;
    }

    public static native void	onMgAndroidToolsMethodResponse(MgAndroidTools instance, int methodId, int returnType, int returnValue);

    // shared instance
    static public MgAndroidTools sharedInstance() { return z_sharedInstance; }

    // destroys our singleton and calls shutdown
    public static void destroy()
    {
        // After this, sharedInstance returns null until initializeWithActivity runs again and
        // builds a new instance.
        if (z_sharedInstance != null)
        {
            z_sharedInstance.shutdown();
        }

        z_sharedInstance = null;
    }

    private void shutdown()
    {
    }

    static public String getDeviceModel()
    {
        return android.os.Build.MODEL;
    }

    static public void shutdownApp()
    {
        // The cast requires the stored root activity to be a KanjiActivity, and
        // initializeWithActivity must have run first.
        KanjiActivity mainActivity = ((KanjiActivity)sharedInstance().getRootController());

        mainActivity.shutdownApp();
    }

    static public void disableIdleTimer(int disable)
    {
        MgAndroidTools inst = MgAndroidTools.sharedInstance();

        if (glView != null)
        {
            // Only the value 1 keeps the screen on; every other value, such as 0 or 2, lets it
            // turn off.
            if (disable == 1)
            {
                inst.glView.setKeepScreenOn(true);
            }
            else
            {
                inst.glView.setKeepScreenOn(false);
            }
        }
    }

    static public String getCurrentLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

    /* Activity lifecycle */

    public static void initializeWithActivity(Activity activity, Bundle savedInstanceState)
    {
        // only init if we dont have a shared instance
        if (z_sharedInstance == null)
        {
            z_sharedInstance = new MgAndroidTools();
            z_sharedInstance.rootController = activity;
            // The activity passed in must be a KanjiActivity, or this cast throws; glView is
            // static, so the assignment goes through the class.
            z_sharedInstance.glView = ((KanjiActivity)activity).getSurfaceView();
            z_sharedInstance.setup(activity, savedInstanceState);
        }
    }

    private void setup(Activity activity, Bundle savedInstanceState)
    {
        packageName = activity.getApplicationInfo().packageName;
    }

    public static boolean isTablet()
    {
        Context ctx = MgAndroidTools.sharedInstance().getRootController().getApplicationContext();
        // screenLayout packs several fields, so the size bits are masked out first; a device
        // counts as a tablet when that size is 4 or SCREENLAYOUT_SIZE_LARGE.
        boolean xlarge = ((ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
        boolean large = ((ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    public static void startLoadingAnim()
    {
        // Dereferences z_sharedInstance without a check, so initializeWithActivity must have run
        // before this is called.
        if (z_sharedInstance.rootController != null
                && glView != null)
        {
            // View changes must happen on the UI thread, so the work is posted there and this call
            // returns before the spinner appears.
            z_sharedInstance.rootController.runOnUiThread(new Runnable() {
                public void run() {
                    try
                    {
                        if (loadingSpinnerView == null)
                        {
                            // The GL view's parent is expected to be a RelativeLayout; any other
                            // parent makes the cast throw, and the catch block below logs it.
                            RelativeLayout parent = (RelativeLayout)glView.getParent();

                            Log.d("Kanji", "startLoadingAnim");

                            loadingSpinnerView = new ProgressBar(z_sharedInstance.rootController, null, android.R.attr.progressBarStyleLarge);
                            loadingSpinnerView.setIndeterminate(true);

                            RelativeLayout.LayoutParams layoutParams =
                                new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);

                            // Centers the large indeterminate spinner over the GL view inside the
                            // shared parent layout.
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                            parent.addView(loadingSpinnerView, layoutParams);
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e("Kanji", "exception in startLoadingAnim: " + e.toString());
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public static void stopLoadingAnim()
    {
        if (z_sharedInstance.rootController != null
                && glView != null)
        {
            z_sharedInstance.rootController.runOnUiThread(new Runnable() {
                public void run() {
                    try
                    {
                        if (loadingSpinnerView != null)
                        {
                            RelativeLayout parent = (RelativeLayout)glView.getParent();

                            Log.d("Kanji", "stopLoadingAnim");

                            parent.removeView(loadingSpinnerView);

                            // Clearing the field lets the next startLoadingAnim call create and
                            // attach a fresh spinner.
                            loadingSpinnerView = null;
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e("Kanji", "exception in stopLoadingAnim: " + e.toString());
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public static void reportEvent(String category, String action, int value, int amount)
    {
        // category becomes the event name, action is stored under "arg1" and value under "arg2" as
        // a decimal string; the amount argument is not passed on.
        MgReporting.reportEvent(category, "arg1", action, "arg2", Integer.toString(value));
    }

    public static void saveWallpaper(String path)
    {
        try
        {
            Context ctx = sharedInstance().getRootController().getApplicationContext();
            // The image is registered with the gallery only when the move succeeded, which
            // saveWallpaperImage signals with a non-null path.
            String imagePath = saveWallpaperImage(path);
            if (imagePath != null)
            {
                addImageToGallery(imagePath, ctx);
                Log.v(TAG,"Wallpaper has been saved " + imagePath);
            }
        }
        catch (Exception e)
        {
            Log.v(TAG, "Unable to save wallpaper. " + e.getMessage(), e);
        }
    }

    private static String saveWallpaperImage(String path)
    {
        String result = null;

        File src = new File(path);
        File sdcard = Environment.getExternalStorageDirectory();
        // Target folder is Samplestudio/<package name> under external storage, created with any
        // missing parents; getPackageName needs the shared instance to exist.
        File dir = new File(sdcard.toString() + "/Samplestudio/" + getPackageName());
        dir.mkdirs();
        String fileName = src.getName();
        String dstPath = dir + "/" + fileName;
        File dst = new File(dir, fileName);
        if (dst.exists())
        {
            Log.v(TAG, "saveWallpaperImage: Destination file exists: " + dstPath);
            // An older file with the same name is deleted first, so the new copy replaces it.
            dst.delete();
        }

        try
        {
            copyFileUsingStream(src, dst);
            // The source is deleted only after the copy finishes without throwing, which turns the
            // copy into a move; on failure the source stays and null is returned.
            src.delete();
            result = dstPath;
            Log.v(TAG, "saveWallpaperImage: Image has been saved to: " + dstPath);
        }
        catch (Exception e)
        {
            Log.v(TAG,"saveWallpaperImage: Unable to save image." + e.getMessage(), e);
        }

        return result;
    }

    private static void copyFileUsingStream(File source, File dest) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(source);
            os = new FileOutputStream(dest);
            byte[] buffer = new byte[1024];
            int length;
            // Copies in 1024-byte chunks until read returns -1 at end of file.
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } finally {
            is.close();
            os.close();
        }
    }

    public static String getPackageName(){
        return MgAndroidTools.sharedInstance().packageName;
    }

    private static void addImageToGallery(String filePath, Context context) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The file is registered as a JPEG under its absolute path, with the current time as its
        // capture time.
        values.put(MediaStore.MediaColumns.DATA, filePath);
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    public static int getDpi()
    {
        int result = -1;
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = MgAndroidTools.sharedInstance().getRootController().getWindowManager();
        if (wm != null)
        {
            Display display = wm.getDefaultDisplay();
            if (display != null)
            {
                display.getMetrics(dm);
                // density is the scale relative to the 160 dpi baseline, so a density of 2.0 gives
                // 320 and 1.5 gives 240; -1 means no window manager or display was available.
                result = (int) (160 * dm.density);
            }
        }
        return result;
    }
}
