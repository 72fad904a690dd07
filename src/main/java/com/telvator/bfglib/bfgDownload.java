package com.telvator.bfglib;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * Methods to initiate and monitor game content downloads
 */
public class bfgDownload
{
    /**
     * Only one callback is held. Setting a new one replaces the previous one, and setting null
     * turns notification off.
     */
    private static Runnable sDownloadStatusChangeRunnable = null;

    /**
     * Download status, download is currently in progress.
     * @see #getDownloadStatus
     */
    public static final int     DOWNLOAD_STATUS_IN_PROGRESS = 0;

    /**
     * Download status, download completed successfully.
     * @see #getDownloadStatus
     */
    public static final int     DOWNLOAD_STATUS_COMPLETED_SUCCESS = 1;

    /**
     * Download status, download was interrupted and stopped due to an error.
     * @see #getDownloadStatus
     */
    public static final int     DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR = 2;

    /**
     * Download status, download was stopped by user request
     * @see #getDownloadStatus
     */
    public static final int     DOWNLOAD_STATUS_INTERRUPTED_BY_USER = 3;

    /**
     * Download status, download is not currently listed.
     * @see #getDownloadStatus
     */
    public static final int     DOWNLOAD_STATUS_UNLISTED = -1;
    
    /**
     * Requests download of a file from the configured data_url.
     * The download URL is built from data_url, the game package name and the given filename.
     *
     * @param  filename filename of the file to fetch, relative to the game's folder under data_url
     * @param  localFilename filename to use for the downloaded file
     * @param  canResume true if we should resume using any partially existing file, false to always delete and download the whole file
     * @return the result of the download request, or false if data_url is not set
     * @see #getDownloadStatus
     */
    public static boolean beginDownload( String filename, String localFilename, boolean canResume )
    {
        // Every method here builds the same URL: data_url, a '/' added if missing, the package
        // name, '/', then the filename. For example, data_url 'files' with package 'pkg' and
        // filename 'a.zip' gives 'files/pkg/a.zip'. Rows in bfgDownloadDb are keyed by this exact
        // string, so any change to the format must be made in every method or the lookups will
        // miss.
        String date_url;
        String package_name = null;
        boolean ret = false;

        date_url = bfgSettings.getString( "data_url", null );
        if ( null == date_url || date_url.equals( "" ) )
        {
            bfgLog.v( "bfgDownload", "error, data_url not set in bfgconfig.json; download not started");
        }
        else
        {
            if ( date_url.endsWith( "/" ) == false )
            {
                date_url += "/";
            }

            // see if there's an alternate package name setting in bfgconfig.json
            package_name = bfgSettings.getString("data_url_package", null);
            // This repeats getGamePackageName inline. Both must choose the same name so this URL
            // matches the one used by the status, size, filename and stop lookups.
            if ( null == package_name || package_name.equals( "" ) )
            {
                package_name = bfgManager.getParentViewController().getPackageName();
            }
    
            date_url += package_name + "/" + filename;
            
            bfgLog.v( "bfgDownload", "game requests download of " + date_url );
            ret = ((bfgManagerInternal)bfgManager.sharedInstance()).beginDownload( date_url, localFilename, canResume, "game" );
        }

        return ret;
    }

    /**
     * Internal function, called to notify when a download changes
     * status, for example when it is completed or fails.
     * @hide
     */
    static void downloadStatusChanged() {
        // With no callback set, a status change is dropped, not queued.
        if ( sDownloadStatusChangeRunnable != null )
        {
            bfgManager.postRunnable(sDownloadStatusChangeRunnable);
        }
    }

    /**
     * Returns the name of the file being downloaded.
     * 
     * @param  filename filename of the downloading file, relative to the game's folder under data_url.
     * @return  the currently set filename for the download location
     * @see #beginDownload
     */
    public static String getDownloadFilename( String filename )
    {
        bfgDownloadDb d = ((bfgManagerInternal)bfgManager.sharedInstance()).getDownloadDb();
        // The result is an empty string, not null, when there is no download database, no
        // data_url, or no row for the URL.
        String ret = "";

        if ( d != null )
        {
            String date_url = bfgSettings.getString( "data_url", null );

            if ( null != date_url && !date_url.equals("") )
            {
                if ( date_url.endsWith( "/" ) == false )
                {
                    date_url += "/";
                }

                date_url += getGamePackageName() + "/" + filename;

                ret = d.getDownloadFilename( date_url );
            }
        }

        return ret;
    }

    /**
     * Returns the size of a download.
     * @param  filename filename of the downloading file.
     * @return  the downloaded byte size of the requested download, or 0 if it isn't available
     * @see #beginDownload
     */
    public static int getDownloadSize( String filename )
    {
        // A result of 0 also covers a missing database, a missing data_url and an unknown file, so
        // it cannot tell an unlisted download from one with no bytes yet.
        int ret = 0;

        bfgDownloadDb d = ((bfgManagerInternal)bfgManager.sharedInstance()).getDownloadDb();

        if ( d != null )
        {
            String date_url = bfgSettings.getString( "data_url", null );
            if ( null != date_url && !date_url.equals("") )
            {
                if ( date_url.endsWith( "/" ) == false )
                {
                    date_url += "/";
                }

                date_url += getGamePackageName() + "/" + filename;
    
                ret = d.getDownloadSize( date_url );
            }
        }

        return ret;
    }

    /**
     * Returns the current download status for a download.
     * 
     * @param  filename filename of the downloading file
     * @return  download status, one of the DOWNLOAD_STATUS_* constants.
     * @see #beginDownload
     * @see #DOWNLOAD_STATUS_IN_PROGRESS
     * @see #DOWNLOAD_STATUS_COMPLETED_SUCCESS
     * @see #DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR
     * @see #DOWNLOAD_STATUS_INTERRUPTED_BY_USER
     * @see #DOWNLOAD_STATUS_UNLISTED
     */
    public static int getDownloadStatus( String filename )
    {
        // bfgDownloadDb also returns -1 for a missing row, which matches DOWNLOAD_STATUS_UNLISTED.
        // The two values must stay equal.
        int ret = DOWNLOAD_STATUS_UNLISTED;

        bfgDownloadDb d = ((bfgManagerInternal)bfgManager.sharedInstance()).getDownloadDb();

        if ( d != null )
        {
            String date_url = bfgSettings.getString( "data_url", null );
            if ( null != date_url && !date_url.equals("") )
            {
                if ( date_url.endsWith( "/" ) == false )
                {
                    date_url += "/";
                }
                date_url += getGamePackageName() + "/" + filename;

                ret = d.getDownloadStatus( date_url );
            }
        }

        return ret;
    }

    /**
     * Internal function, called to get the package name part of our request URLs;
     * defaults to the package name unless there is a data_url_package value set.
     * @hide
     */
    private static String getGamePackageName()
    {
        String package_name = bfgSettings.getString("data_url_package", null);
        if ( null == package_name || package_name.equals( "" ) )
        {
            package_name = bfgManager.getParentViewController().getPackageName();
        }
        return package_name;
    }

    /**
     * Returns the number of megabytes free on local storage for the device.
     * @return  local storage available in megabytes
     */
    public static int getLocalStorageFreeMegabytes()
    {
        String path = getLocalStoragePath();
        StatFs stat = new StatFs( path );

        // The product is computed in long because it can exceed int range. For example, 1,000,000
        // blocks of 4096 bytes is 4,096,000,000 bytes, and dividing by 1,048,576 gives 3906 MB.
        // Only the megabyte result is narrowed back to int.
        return (int)(((long)stat.getAvailableBlocks() * (long)stat.getBlockSize()) / (long)(1024*1024));
    }

    /**
     * Returns the local storage path for the device: the external files directory
     * if external storage is mounted, otherwise the internal files directory.
     * @return local storage path
     */
    public static String getLocalStoragePath()
    {
        String path = bfgManager.getParentViewController().getFilesDir().getAbsolutePath();

        /* 
         * if API >= 8 we'll check for external storage
         */
        if ( Build.VERSION.SDK_INT >= 8 )
        {
            // getExternalFilesDir exists only from API 8, so older devices keep the internal path.
            // Any exception in this block also leaves the internal path in place.
            try
            {
                if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) )
                {
                    path = bfgManager.getParentViewController().getExternalFilesDir(null).getAbsolutePath();
                }
            }
            catch (Exception ex)
            {
                bfgLog.v( "bfgDownload", "No permission to access external storage, missing android.permission.WRITE_EXTERNAL_STORAGE in manifest" );
            }
        }

        return path;
    }

    /**
     * Sets a runnable that will be posted when a download object changes status,
     * for example when a download fails or is successfully completed.
     * @param  r Runnable to call when a download status changes
     */
    public static void setDownloadStatusChangeCallback( Runnable r )
    {
        bfgDownload.sDownloadStatusChangeRunnable = r;
    }

    /**
     * Stops the specified download.
     * @param  filename filename of the downloading file
     * @see #beginDownload
     */
    public static void stopDownload( String filename )
    {
        // Stopping only records stop_request = 1 on the row for this URL; nothing here interrupts
        // a transfer directly. With no data_url, no database or no matching row, nothing changes.
        String date_url = bfgSettings.getString( "data_url", null );
        if ( null != date_url && !date_url.equals("") )
        {
            bfgDownloadDb d = ((bfgManagerInternal)bfgManager.sharedInstance()).getDownloadDb();

            if ( date_url.endsWith( "/" ) == false )
            {
                date_url += "/";
            }
            date_url += getGamePackageName() + "/" + filename;

            if ( d != null )
            {
                bfgLog.v("bfgDownload", "request stop of " + date_url );
                d.setDownloadStopRequest( date_url, 1 );
            }
        }
    }
}
