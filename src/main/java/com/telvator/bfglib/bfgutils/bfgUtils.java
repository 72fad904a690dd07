/*
 * Gathers static helpers that the library's other classes call for file persistence, resource and
 * asset lookup, device and app facts, value parsing, hashing, and building request URLs and POST
 * bodies. A lazily built singleton holds the state that needs a Context: screen size read once in
 * portrait order, a resolution bucket, a language mapping and two date formatters.
 * _replaceURLKeywords reaches that state through sharedInstance(). Many static helpers read
 * bfgManager.getBaseContext() on each call, so that context must be set first. The pasteboard
 * methods keep an encrypted copy of a settings hash in the public Downloads directory and a plain
 * JSON copy in app-private storage, and use version numbers stored inside the hash to pick one on
 * read.
 */
package com.telvator.bfglib.bfgutils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgLibPrefix;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgUDIDManager;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.io.IOUtils;
import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.JNCryptor;
import org.json.JSONObject;

public class bfgUtils
{
    private static final String				TAG                     	= "bfgUtils";
    /**
     * Starting buffer size for dataFromInputStream and also the step by which its buffer grows
     * once full; the asset and external-file loaders use this size.
     */
    public static final int                 DEFAULT_DATA_LOAD_BUFFER_SIZE = 32768;
    /**
     * One time argument is reused through %< for every field, giving year-month-day
     * hour:minute:second, the literal GMT, then the numeric zone offset from %tz such as +0530.
     */
    private static final String             STANDARDIZED_TIME_FORMAT    = "%tY-%<tm-%<td %<tH:%<tM:%<tS GMT %<tz";
    /**
     * Upper bound on app-name length, enforced by isValidAppName.
     */
    private static final int				MAX_APP_NAME_LENGTH			= 50;
    /**
     * Process-wide cache that getAppName fills on its first success; destroy() does not clear it,
     * so it keeps its value while the class is loaded.
     */
    private static String					sAppName					= null;
    private static final int 				PS_RESOLUTION_REQUEST = 9000;
    /**
     * Settings key under which getAndroidStoreKey stores the decrypted token; both request
     * listeners check it to decide whether a failure still needs reporting.
     */
    private static final String             SETTING_KEY_ANDROID_STORE_KEY = "android_store_key";

    // Pasteboard (Persistence)
    public static final String				PB_VERSION_KEY				= "PB_VERSION_KEY";
    /**
     * Holds the version the external pasteboard file still carries when setPasteboardItem could
     * update only the internal copy; getPasteboardItem compares it with the external version.
     */
    public static final String				PB_BASE_VERSION_KEY			= "PB_BASE_VERSION_KEY";

    /**
     * Salt, password and iteration count feed useCipherOnData; an external pasteboard file written
     * with one set of these values can be read back only with the same set.
     */
    private static final byte[] 			PBE_SALT = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    private static final char[] 			PBE_PASSWORD = "PBE_PASSWORD_PLACEHOLDER".toCharArray();
    private static final int 				PBE_COUNT = 10;

    /**
     * Volatile so that the double-checked read in sharedInstance sees a fully built instance;
     * destroy() resets it.
     */
    private volatile static bfgUtils sSharedInstance = null;
    
    /**
     * Resolution buckets ordered from smallest to largest; getScreenResolutionType picks one from
     * the screen's shorter edge.
     */
    public static final int					SCREEN_RESOLUTION_480		= 0;
    public static final int					SCREEN_RESOLUTION_600		= 1;
    public static final int					SCREEN_RESOLUTION_720		= 2;
    public static final int					SCREEN_RESOLUTION_800		= 3;

    /**
     * Open end that isDateEnabled uses when no end timestamp is given; no real current date is
     * after it.
     */
    public static final Date				DISTANT_FUTURE				= new Date(Long.MAX_VALUE);

    /**
     * fullPathFromBundle prefixes every bundled file name with this folder and a slash.
     */
    public static final String				BUNDLED_RESOURCE_BASE_PATH	= "bfgLib";									// Assets
    // path
    
    private DateFormat						mCurrentTimeZoneFormatter;
    /**
     * Both formatters are built by their getters on first use and kept for the life of this
     * instance.
     */
    private DateFormat						mPstFormatter;
    /**
     * Screen size in portrait order, set once in the constructor; both stay 0 if no base context
     * existed at that moment.
     */
    private int								mScreenPixelWidth;
    private int								mScreenPixelHeight;
    /**
     * Bucket computed from the two sizes above; it keeps SCREEN_RESOLUTION_480 when no context was
     * available.
     */
    private int								mDeviceResolution			= SCREEN_RESOLUTION_480;
    /**
     * Maps language-country keys such as zh-CN to the tag that lookupMappedLanguage should return;
     * filled in the constructor.
     */
    private Hashtable<String, String> 	 	mLanguageMapping;

    /**
     * Returns 0 for a missing key or for any value that is neither String nor Integer, so a Long 5
     * gives 0 while the String "5" gives 5. A non-numeric String throws NumberFormatException from
     * parseInt, and dict must be non-null.
     */
    public static int getValueForKeyAsInt(Hashtable<?, ?> dict, Object key)
    {
        int rtnVal = 0;
        Object tmpVal = dict.get(key);

        if ( tmpVal instanceof String )
        {
            rtnVal = Integer.parseInt((String)tmpVal);
        }
        else if ( tmpVal instanceof Integer )
        {
            rtnVal = ((Integer)tmpVal).intValue();
        }

        return rtnVal;
    }

    /**
     * Double-checked locking: the unlocked read skips the lock once the instance exists, and the
     * second read inside the lock stops two threads that both saw null from each creating one. The
     * constructor measures the display at that moment, so the first call should come after
     * bfgManager has a base context.
     */
    public static bfgUtils sharedInstance()
    {
        bfgUtils instance = sSharedInstance;

        if ( instance == null )
        {
            synchronized (bfgUtils.class) {
                instance = sSharedInstance;
                if ( instance == null )
                {
                    instance = sSharedInstance = new bfgUtils();
                }
            }
        }

        return instance;
    }

    /**
     * Drops the singleton; the next sharedInstance() builds a new one that measures the screen
     * again and rebuilds the formatters lazily. Static caches such as sAppName are not affected.
     */
    public static void destroy()
    {
        synchronized (bfgUtils.class) {
            sSharedInstance = null;
        }
    }

    /**
     * Creates the singleton now, so the screen is measured here rather than at the first URL
     * build.
     */
    public static void initialize() {
        bfgUtils.sharedInstance();
    }

    /**
     * True only when the intent carries a data URI whose scheme is http or https, in any letter
     * case; custom schemes, a null intent or an intent without data give false.
     */
    public static boolean isIntentFromDeepLink( Intent intent )
    {
        boolean rtnVal = false;

        if ( intent != null )
        {
            Uri intentUri = intent.getData();
            if ( intentUri != null )
            {
                String uriScheme = intentUri.getScheme();
                if ( uriScheme != null && ( uriScheme.equalsIgnoreCase( "http" ) || uriScheme.equalsIgnoreCase( "https" ) ) )
                {
                    rtnVal = true;
                }
            }
        }

        return rtnVal;
    }

    /**
     * Serializes the hash to JSON and overwrites fileName in the app-private directory from
     * context.getDir, the same place readFromDisk reads. Returns true only after the bytes are
     * written and the stream is closed; an exception is logged and gives false, and a null context
     * gives false without touching disk.
     */
    public static boolean writeToFile( Context context, String fileName, Hashtable<String, Object> contentsHash )
    {
        boolean rtnVal = false;

        if ( context != null )
        {
            String payload = null;

            if ( contentsHash != null )
            {
                payload = bfgSettings.writeToJSON( contentsHash );
            }

            try
            {
                File settingsDir = context.getDir( "", Context.MODE_PRIVATE );
                File improperFile = new File( settingsDir, fileName );
                FileOutputStream specificFileOutputStream = new FileOutputStream( improperFile );

                try
                {
                    specificFileOutputStream.write( payload.getBytes( "UTF-8" ) );

                    specificFileOutputStream.flush();
                }
                finally
                {
                    specificFileOutputStream.close();
                }
                rtnVal = true;
            }
            catch ( Exception e )
            {
                bfgLog.debug( TAG, "Exception occurred writing settings file: " + fileName );
            }
        }

        return rtnVal;
    }

    /**
     * Reads back a file written by writeToFile. defaultPrefsIn itself is returned when the context
     * is null, the file is missing, reading fails or the file is empty (dataFromInputStream yields
     * null for zero bytes). Otherwise the JSON text and the defaults go to
     * bfgSettings.readFromJSON, and its result is returned.
     */
    public static Hashtable<String, Object> readFromDisk( Context context , String fileName , Hashtable<String , Object > defaultPrefsIn )
    {
        Hashtable<String , Object> resultHash = defaultPrefsIn;
        String                      saveData    = null;

        try
        {
            if ( null != context ) {
                File settingsDir = context.getDir( "", Context.MODE_PRIVATE );
                File settingsFile = new File(settingsDir, fileName);
                FileInputStream settingsInputStream = new FileInputStream(settingsFile);
                byte[] readBytes;
                try {
                    readBytes = dataFromInputStream(settingsInputStream);
                } finally {
                    // Closed in finally because dataFromInputStream leaves closing to its caller.
                    settingsInputStream.close();
                }

                if (null != readBytes) {
                    saveData = new String(readBytes, "UTF-8");
                }
            }
            else
            {
                bfgLog.debug( TAG , "readFromDisk(): Null context supplied" );
            }

        }
        catch ( FileNotFoundException exception )
        {
            bfgLog.debug( TAG , "Unable to open '" + fileName + "' for reading; file not found." );
        }
        catch ( Exception exception )
        {
            bfgLog.debug(TAG, "Exception occurred reading preferences: " + fileName, exception);
        }

        if ( null != saveData )
        {
            resultHash = bfgSettings.readFromJSON( saveData , defaultPrefsIn );
        }

        return resultHash;
    }

    /**
     * Formats the bfgTimeManager adjusted date with STANDARDIZED_TIME_FORMAT in the US locale; a
     * Date argument is printed in the device's default time zone, and %tz shows that zone's
     * offset.
     */
    public static String standardizedServerAdjustedTime()
    {
        String 	rtnVal 			= null;
        Date	adjustedDate 	= bfgTimeManager.sharedInstance().adjustedDate();

        rtnVal = String.format( Locale.US , STANDARDIZED_TIME_FORMAT , adjustedDate );

        return rtnVal;
    }

    public static String standardizedLocalTime()
    {
        String 	rtnVal 			= null;
        rtnVal = standardizedLocalTime( TimeZone.getDefault() );

        return rtnVal;
    }

    /**
     * Passing a Calendar rather than a Date makes the formatter print the calendar's own zone, so
     * the hours and the %tz offset follow timeZone; a zone at +0100 yields a string ending in GMT
     * +0100.
     */
    public static String standardizedLocalTime(TimeZone timeZone)
    {
        String 	rtnVal 			= null;

        Calendar calendar = Calendar.getInstance(timeZone);

        rtnVal = String.format( STANDARDIZED_TIME_FORMAT, calendar );

        return rtnVal;
    }

    /**
     * Like standardizedServerAdjustedTime but for any date, printed in the device's default zone.
     */
    public static String standardizedTime( Date aDate )
    {
        String 	rtnVal 			= null;

        rtnVal = String.format( Locale.US , STANDARDIZED_TIME_FORMAT , aDate );

        return rtnVal;
    }

    /**
     * Tries each pattern in order with a new US-locale parser and keeps the first one that parses.
     * So the form with T and an offset is tried before the space-separated ones, and a bare
     * year-month-day string matches only the last pattern. Each failing pattern logs an error even
     * when a later one succeeds; null comes back when none match.
     */
    public static Date standardizedDateFromTimestamp( String dateString )
    {
        Date rtnVal = null;
        final String[] standardizedDateFormats = new String[ ] { "yyyy-MM-dd'T'HH:mm:ssZZZZZ" , "yyyy-MM-dd' 'HH:mm:ss' 'z" , "yyyy-MM-dd HH:mm:ss z" , "yyyy-MM-dd' 'HH:mm:ss" , "yyyy-MM-dd' 'z" , "yyyy-MM-dd" };

        for( String potentialFormat : standardizedDateFormats )
        {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat( potentialFormat  , Locale.US );
            try
            {
                rtnVal = simpleDateFormat.parse(dateString);
            }
            catch( ParseException exception )
            {
                bfgLog.e(TAG, "Couldn't Parse dateString: " + dateString);
            }

            if ( null != rtnVal )
            {
                break;
            }
        }

        return rtnVal;
    }

    /**
     * Bumps the version in contentsHash (an existing Number plus 1, or 1 when it is absent or not
     * a Number). It then writes the hash encrypted to Downloads/fileName and, in every case, as
     * plain JSON to the internal file of the same name. The caller's hash is changed in place.
     * Example: a hash at version 3 becomes 4; if the external write fails, PB_BASE_VERSION_KEY is
     * set to 3 so a later getPasteboardItem can tell the external file still holds 3.
     */
    public static void setPasteboardItem( final String fileName , Hashtable<String , Object > contentsHash )
    {
        boolean                 writeToExternal         = false;
        String                  externalState           = Environment.getExternalStorageState();
        Number                  existingVersionNumber   = null;
        Number                  proposedVersionNumber   = null;

        final Object existingVersionObj = contentsHash.get( PB_VERSION_KEY );

        if ( null != existingVersionObj && existingVersionObj instanceof Number )
        {
            existingVersionNumber = (Number)existingVersionObj;
            proposedVersionNumber = existingVersionNumber.intValue() + 1;
        }
        else
        {
            proposedVersionNumber = 1;
            // With no prior version both numbers are 1, so a failed first write records base
            // version 1.
            existingVersionNumber = proposedVersionNumber;
        }

        contentsHash.put(PB_VERSION_KEY, proposedVersionNumber);

        String fileContentsString = bfgSettings.writeToJSON( contentsHash );

        try
        {
            // Writing needs MEDIA_MOUNTED, while getPasteboardItem also reads under
            // MEDIA_MOUNTED_READ_ONLY.
            if( Environment.MEDIA_MOUNTED.equals( externalState ) ){

                File downloadsDirectory = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS );

                if ( null != downloadsDirectory )
                {
                    File pasteboardFile = new File( downloadsDirectory , fileName );

                    if ( null != pasteboardFile )
                    {
                        downloadsDirectory.mkdirs();
                        FileOutputStream pasteboardItemOutputStream = new FileOutputStream( pasteboardFile );

                        byte[] contentsBytes = fileContentsString.getBytes("UTF-8");
                        // A null result from a cipher failure makes the write below throw; the
                        // catch then leaves writeToExternal false.
                        byte[] encryptedContentsBytes = useCipherOnData(contentsBytes, 0, contentsBytes.length, true);

                        pasteboardItemOutputStream.write( encryptedContentsBytes );

                        pasteboardItemOutputStream.flush();
                        pasteboardItemOutputStream.close();

                        // Set only after the file is flushed and closed; any earlier exception
                        // skips it.
                        writeToExternal = true;
                    }
                }
            }
            else
            {
                bfgLog.debug(TAG, "External storage unavailable when setting item in: " + fileName);
            }
        }
        catch( Exception exception )
        {
            bfgLog.debug(TAG, "setPasteboardItem: Exception encountered writing pasteboard item " + fileName );
        }

        if ( !writeToExternal )
        {
            // External write failed; remember the version the external copy still holds
            contentsHash.put(PB_BASE_VERSION_KEY, existingVersionNumber);

        }

        // Write contents to the internal settings file.
        fileContentsString = bfgSettings.writeToJSON( contentsHash );

        // Runs whether or not the external write worked, so the internal copy always carries the
        // newest version and, when needed, the base version recorded above.
        writeToFile(bfgManager.getBaseContext(), fileName, contentsHash);
    }

    /**
     * Depth-first delete: files are removed, subdirectories recurse, and the directory itself is
     * deleted last because a non-empty directory cannot be removed. Failures are logged and make
     * the result false but do not stop the loop. A path that is not a directory is left alone and
     * gives true.
     */
    public static boolean deleteDirectory( File directory )
    {
        boolean rtnVal = true;

        if( directory.isDirectory() )
        {
            File[] filesInDirectory = directory.listFiles();

            for( int fileIndex = 0 ; fileIndex < filesInDirectory.length ; ++fileIndex )
            {
                boolean itemDeleted = true;
                File currentDirectoryElement = filesInDirectory[ fileIndex ];

                if( currentDirectoryElement.isFile() )
                {
                    itemDeleted = currentDirectoryElement.delete();
                }
                else if( currentDirectoryElement.isDirectory() )
                {
                    itemDeleted = deleteDirectory( currentDirectoryElement );
                }

                if( !itemDeleted )
                {
                    rtnVal = false;
                    bfgLog.debug(TAG, "Failed to remove item from file system: " + currentDirectoryElement.toString() );
                }
            }

            if( !directory.delete() )
            {
                rtnVal = false;
                bfgLog.debug(TAG, "Failed to remove item from file system: " + directory.toString() );
            }
        }

        return rtnVal;
    }

    /**
     * Loads both copies and picks one: the decrypted external JSON from Downloads, and the
     * internal file through readFromDisk. If the external read yields nothing, the internal copy
     * is returned, or an empty hash if that is missing too. Otherwise the internal copy wins only
     * when its version is at least the external one and its PB_BASE_VERSION_KEY equals the
     * external version. Internal 4 with base 3 beats external 3; if another writer has moved the
     * external file to 4, base 3 no longer matches and the external copy is kept.
     */
    public static Hashtable<String , Object> getPasteboardItem( final String fileName )
    {
        Hashtable<String , Object> rtnVal = new Hashtable<String , Object>();
        String                      externalState = Environment.getExternalStorageState();
        Hashtable<String , Object> pbFromInternal = readFromDisk( bfgManager.getBaseContext(), fileName, null );


        try
        {
            if ( Environment.MEDIA_MOUNTED.equals(externalState) ||
                 Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalState) )
            {
                File downloadsDirectory = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS );

                if ( null != downloadsDirectory )
                {
                    File fileInDownloads = new File( downloadsDirectory , fileName );

                    if ( null != fileInDownloads )
                    {
                        downloadsDirectory.mkdirs();
                        // A missing file makes this throw FileNotFoundException, which is caught
                        // below and leaves the external result empty.
                        FileInputStream pasteboardItemInputStream = new FileInputStream( fileInDownloads );

                        try
                        {
                            byte[] fileContentsBytes = dataFromInputStream( pasteboardItemInputStream );
                            // A file written with different cipher parameters, or a corrupted
                            // file, gives null here, and the String constructor then throws; the
                            // catch leaves rtnVal empty so the internal copy is used.
                            byte[] decryptedBytes = useCipherOnData(fileContentsBytes, 0, fileContentsBytes.length, false);

                            String fileContentsString = new String( decryptedBytes , "UTF-8" );

                            bfgSettings.readFromJSON( fileContentsString , rtnVal );
                        }
                        finally
                        {
                            pasteboardItemInputStream.close();
                        }
                    }
                }
            }
            else
            {
                bfgLog.debug(TAG, "External storage unavailable when retrieving pasteboard item: " + fileName);
            }

        }
        catch ( FileNotFoundException exception )
        {
            bfgLog.debug( TAG , "Unable to open pasteboard item '" + fileName + "' for reading; file not found." );
        }
        catch ( Exception exception )
        {
            bfgLog.debug(TAG, "Exception occurred retrieving pasteboard item: " + fileName, exception);
        }

        // An empty result covers a missing file, a failed read or decrypt, and unmounted storage
        // alike.
        if ( rtnVal.isEmpty() )
        {
            // Nothing externally saved; fall back to the internal copy.
            if ( null != pbFromInternal )
            {
                rtnVal = pbFromInternal;
            }
        }
        else
        {
            if ( null != pbFromInternal )
            {
                Object internalNumObj = pbFromInternal.get( PB_VERSION_KEY );

                if ( null != internalNumObj && internalNumObj instanceof Number )
                {
                    Number internalNumVer = (Number) internalNumObj;

                    Object externalNumObj = rtnVal.get( PB_VERSION_KEY );

                    if ( null != externalNumObj && externalNumObj instanceof Number )
                    {
                        Number externalNumVer = (Number) externalNumObj;

                        if ( externalNumVer.intValue() <= internalNumVer.intValue() )
                        {
                            // The internal copy wins only when its recorded base
                            // version matches the external version.
                            Object basePbObj = pbFromInternal.get( PB_BASE_VERSION_KEY );

                            if ( null != basePbObj && basePbObj instanceof Number )
                            {
                                Number basePbVer = (Number) basePbObj;

                                if ( basePbVer.intValue() == externalNumVer.intValue() )
                                {
                                    rtnVal = pbFromInternal;
                                }
                            }
                        }
                    }
                }
            }
        }

        return rtnVal;
    }

    /**
     * Deletes only the external Downloads copy; the internal file from setPasteboardItem stays, so
     * a later getPasteboardItem falls back to it. Requires external storage in the MEDIA_MOUNTED
     * state.
     */
    public static void deletePasteboard( final String fileName )
    {
        String                  externalState           = Environment.getExternalStorageState();

        try
        {
            if( Environment.MEDIA_MOUNTED.equals( externalState ) )
            {
                File downloadsDirectory = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS );

                if ( null != downloadsDirectory )
                {
                    File pasteboardFile = new File( downloadsDirectory , fileName );

                    if ( null != pasteboardFile )
                    {
                        boolean couldDeletePasteboard = pasteboardFile.delete();
                        if( !couldDeletePasteboard )
                        {
                            bfgLog.debug(TAG, "deletePasteboard: Failed to delete pasteboard item: " + fileName );
                        }
                    }
                }
            }
            else
            {
                bfgLog.debug(TAG, "External storage unavailable when deleting pasteboard: " + fileName );
            }
        }
        catch( Exception exception )
        {
            bfgLog.debug(TAG, "deletePasteboard: Exception encountered deleting pasteboard item " + fileName );
        }
    }

    /**
     * Deletes only an existing regular file and returns the result of delete(); directories and
     * missing paths give false. filePath must be non-null.
     */
    public static boolean deleteFile( String filePath )
    {
        boolean rtnVal = false;
        File file = new File( filePath );

        if (file.exists() && !file.isDirectory()) {
            rtnVal = file.delete();
        }

        return rtnVal;
    }

    /**
     * This method returns bytes from an input stream. Use this to load a
     * string, a file from assets or resources, etc.
     * 
     * @return byte array, or null if unable to load from stream.
     */
    public static byte[] dataFromInputStream( InputStream aStream )
    {
        // Uses DEFAULT_DATA_LOAD_BUFFER_SIZE as both the starting capacity and the growth step;
        // the stream is left open.
        return dataFromInputStream( aStream , DEFAULT_DATA_LOAD_BUFFER_SIZE );
    }

    /**
     * Reads until read() returns -1 into a buffer that grows by bufferSize each time it becomes
     * exactly full, so a read never asks for zero bytes. With bufferSize 32768 and a 40000-byte
     * stream, the buffer grows to 65536 after the first 32768 bytes, and the result is a trimmed
     * 40000-byte copy. Zero bytes read or any exception gives null. bufferSize must be positive,
     * and the caller keeps ownership of the stream and closes it.
     */
    public static byte[] dataFromInputStream( InputStream aStream , int bufferSize )
    {
        int currentBufferLength = 0 , newCount = 0;
        byte[] rtnVal = null;

        try
        {
            byte[] outputBuffer = new byte[ bufferSize ];

            do
            {
                newCount = aStream.read( outputBuffer , currentBufferLength , outputBuffer.length - currentBufferLength );

                if ( newCount >= 0 )
                {
                    currentBufferLength += newCount;

                    if ( currentBufferLength == outputBuffer.length )
                    {
                        byte[] tempExpandBuffer = new byte[ outputBuffer.length + bufferSize ];

                        // We can now copy the block of bytes into the new higher capacity buffer
                        System.arraycopy( outputBuffer , 0 , tempExpandBuffer , 0 , outputBuffer.length );

                        // And the 'new' temp buffer is now ready to continue reading data
                        outputBuffer = tempExpandBuffer;
                    }
                }
            } while (newCount >= 0);

            if ( currentBufferLength > 0 )
            {
                rtnVal = new byte[ currentBufferLength ];
                System.arraycopy( outputBuffer , 0 , rtnVal , 0 , currentBufferLength );
            }
            else
            {
                bfgLog.debug(TAG, "dataFromInputStream: No bytes available to be read from stream");
            }
        }
        catch ( Exception e )
        {
            bfgLog.debug(TAG, "dataFromInputStream: Exception encountered loading data from stream", e);
        }

        return rtnVal;
    }

    /**
     * This method returns the data from a given assets file
     */
    public static byte[] dataWithContentsOfFile( String assetsPath )
    {
        // Returns null when there is no base context or the asset cannot be opened or read;
        // assetsPath is relative to the assets root.
        Context baseContext = bfgManager.getBaseContext();

        byte[] rtnVal = null;
        if ( baseContext != null )
        {
            try
            {
                AssetManager am = baseContext.getAssets();
                InputStream is = am.open( assetsPath );
                rtnVal = dataFromInputStream( is );
                is.close();
            }
            catch ( Exception e )
            {
                bfgLog.debug(TAG, "Exception encountered loading data for file in assets path: " + assetsPath, e);
            }
        }

        return rtnVal;
    }

    /**
     * This method returns the data from an external file path
     */
    public static byte[] dataWithContentsOfExternalFile( String externalPath )
    {
        // Opens a file-system path directly; a missing file or any read failure is logged and
        // gives null, as does an empty file.
        byte[] rtnVal = null;
        InputStream is;

        try
        {
            is = new FileInputStream( externalPath );
            rtnVal = dataFromInputStream( is );
            is.close();
        }
        catch ( Exception e )
        {
            bfgLog.debug(TAG, "Exception encountered loading data for file in external storage: " + externalPath, e);
        }

        return rtnVal;
    }

    /**
     * Saves a screenshot of the given view as a JPEG in external storage.
     * @param  rootView - View object to take screenshot of
     * @param  filename - name of file to be saved
     */
    public static void saveRootViewToJpeg( View rootView , String filename )
    {
        // The path is the external storage root plus filename plus .jpg; no directory is created.
        String path = Environment.getExternalStorageDirectory().toString() + "/" + filename + ".jpg";    
        rootView.setDrawingCacheEnabled( true );
        // The drawing cache is enabled only while the bitmap is taken and switched back off once
        // the bitmap exists.
        Bitmap b = Bitmap.createBitmap( rootView.getDrawingCache() );
        rootView.setDrawingCacheEnabled( false );
        File imageFile = new File( path );
        try
        {
            FileOutputStream fos = new FileOutputStream( imageFile );
            // JPEG at quality 90 out of 100.
            b.compress( Bitmap.CompressFormat.JPEG , 90 , fos );
            fos.flush();
            fos.close();
        }
        catch ( FileNotFoundException e )
        {
            bfgLog.debug(TAG, "saveRootViewToJpeg: Unable to create file: " + path, e);
        }
        catch ( IOException e )
        {
            bfgLog.debug(TAG, "saveRootViewToJpeg: Exception encountered writing file: " + path, e);
        }

        // Recycled on every path, since the bitmap serves only this write.
        b.recycle();
    }

    /**
     * True for the LARGE and XLARGE screen layouts, because the size constants are ordered;
     * requires a non-null base context.
     */
    public static boolean isTablet()
    {
        Context baseContext = bfgManager.getBaseContext();
        return ( baseContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK ) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Returns ORIENTATION_UNDEFINED when there is no base context.
     */
    public static int getDeviceOrientation()
    {
        int rtnVal = Configuration.ORIENTATION_UNDEFINED;
        Context baseContext = bfgManager.getBaseContext();

        if ( baseContext != null )
        {
            rtnVal = baseContext.getResources().getConfiguration().orientation;
        }

        return rtnVal;
    }

    /**
     * Null when there is no base context or getExternalCacheDir returns null, which happens when
     * external storage is unavailable.
     */
    public static String getExternalCachePath()
    {
        String rtnVal = null;
        Context baseContext = bfgManager.getBaseContext();

        if ( baseContext != null )
        {
            File externalCacheDir = baseContext.getExternalCacheDir();
            if ( externalCacheDir != null )
            {
                rtnVal = externalCacheDir.toString();
            }
        }

        return rtnVal;
    }

    /**
     * Looks a resource up by type and name in the app's own package; getIdentifier returns 0 when
     * no such resource exists.
     */
    public static int getResourceId( final Context context , final String resource_type , final String resource_name )
    {
        if ( context == null )
        {
            throw new NullPointerException( "context is null" );
        }
        return context.getResources().getIdentifier( resource_name , resource_type , context.getPackageName() );
    }

    /**
     * Prefixes the asset folder, so x.json becomes bfgLib/x.json; the length check leaves names
     * unchanged if the base path is empty.
     */
    public static String fullPathFromBundle( String file )
    {
        String rtnVal = file;

        if ( BUNDLED_RESOURCE_BASE_PATH.length() > 0 )
        {
            rtnVal = BUNDLED_RESOURCE_BASE_PATH + '/' + file;
        }
        return rtnVal;
    }

    /**
     * Loads a JSON file from the bfgLib asset folder and converts it through
     * bfgSettings.readFromJSON with no defaults; returns null when the asset is missing,
     * unreadable or empty.
     */
    public static Hashtable<String , Object > loadJsonFile( String file )
    {
        Hashtable< String , Object > rtnVal = null;

        String fullPathFromBundle = bfgUtils.fullPathFromBundle( file );
        if ( fullPathFromBundle != null )
        {
            byte[] itemData = bfgUtils.dataWithContentsOfFile( fullPathFromBundle );
            if ( itemData != null )
            {
                String jsonString = null;

                try {
                    jsonString = new String( itemData , "UTF-8" );
                } catch (UnsupportedEncodingException e) {
                    bfgLog.debug(TAG, "Unable to read contents of file '" + file + "' as UTF-8");
                }

                rtnVal = bfgSettings.readFromJSON( jsonString , null );
            }
        }

        return rtnVal;
    }

    public static Hashtable<String , Object > getJSONObjectFromRes( String file ){

        Hashtable<String , Object > rtnVal = null;

        int id = bfgUtils.getResourceId( bfgManager.getBaseContext() , "raw" , file );
        if (id != 0){

          // read the raw resource into a string
          InputStream inputStream = bfgManager.getBaseContext().getResources().openRawResource(id);

          Writer writer = new StringWriter();
          try {
            IOUtils.copy( inputStream , writer );
          } catch ( IOException e ) {
            bfgLog.e( TAG , "IOException when trying to read file " + file );
            return rtnVal;
          } finally {
            IOUtils.closeQuietly( inputStream );
          }
          String jsonString = writer.toString();

          rtnVal = bfgSettings.readFromJSON( jsonString , null );

        }

        return rtnVal;
    }

    /**
     * Builds a key-to-value map from the URI's query; for a name repeated in the query,
     * getQueryParameter returns only its first value, so later values are dropped.
     */
    public static Hashtable<String , Object> uriToQueryHashtable( Uri anURI )
    {
        Hashtable<String, Object> rtnVal = new Hashtable<String, Object>();

        Set<String> queryParameters = getQueryParameterNames( anURI );

        for( String potentialKey : queryParameters )
        {
            String potentialValue = anURI.getQueryParameter( potentialKey );

            rtnVal.put( potentialKey, potentialValue );
        }

        return rtnVal;
    }

    /**
     * From API 11 this defers to Uri.getQueryParameterNames; below that it walks the query itself.
     * An opaque URI such as mailto:x throws UnsupportedOperationException, and a URI without a
     * query gives an empty set.
     */
    @SuppressLint("NewApi")
    public static Set<String> getQueryParameterNames( Uri forUri )
    {
        Set< String > rtnVal;
        if ( Build.VERSION.SDK_INT >= 11 )
        {
            rtnVal = forUri.getQueryParameterNames();
        }
        else
        {
            if ( forUri.isOpaque() ) {
                throw new UnsupportedOperationException("This isn't a hierarchical URI.");
            }

            String query = forUri.getEncodedQuery();
            if ( query == null ) {
                rtnVal =  Collections.emptySet();
            }
            else
            {
                Set< String > names = new LinkedHashSet<String>();
                int start = 0;

                // Each pass takes the text from start up to the first '=' or '&', whichever comes
                // first, as one name. For a=1&b&c=3, a ends at '=', b has no '=' before its '&' so
                // it ends at the '&', and c ends at '='. Names come back decoded, in first-seen
                // order, with each duplicate kept once.
                do {
                    int next = query.indexOf('&', start);
                    int end = (next == -1) ? query.length() : next;

                    int separator = query.indexOf('=', start);
                    // An '=' beyond the next '&' belongs to a later pair, so the name ends at the
                    // '&' instead.
                    if (separator > end || separator == -1) {
                        separator = end;
                    }

                    String name = query.substring(start, separator);
                    names.add(Uri.decode(name));

                    // Move start to end of name.
                    start = end + 1;
                } while (start < query.length());

                rtnVal =  Collections.unmodifiableSet(names);
            }
        }

        return rtnVal;
    }

    /**
     * Replaces everything after the last dot, or appends a dot and the extension: (img.png, jpg)
     * gives img.jpg, and (img, jpg) also gives img.jpg. original must be non-null.
     */
    public static String changeExtension( String original , String newExtension )
    {
        String rtnVal = original;
        int lastDot = rtnVal.lastIndexOf( '.' );
        if ( lastDot != -1 )
        {
            rtnVal = rtnVal.substring( 0 , lastDot + 1 ) + newExtension;
        }
        else
        {
            rtnVal = rtnVal + "." + newExtension;
        }
        return rtnVal;
    }

    /**
     * Used to lookup a mapped language. For some languages, we need to perform
     * certain actions to convert the country code into another representation.
     * @return mapped representation of current locale
     */
    public static String lookupMappedLanguage()
    {
        // Returns the device's language code, replaced by a mapped tag when the singleton exists
        // and holds an entry for language-country: zh with CN gives zh-Hans, while fr with FR
        // stays fr. Without a base context the result is en, and before sharedInstance() has ever
        // run no mapping is applied.
        String rtnVal = "en";
        Context baseContext = bfgManager.getBaseContext();

        if ( baseContext != null )
        {
            Configuration configuration = baseContext.getResources().getConfiguration();
            rtnVal = configuration.locale.getLanguage();

            if ( sSharedInstance != null )
            {
                String potentialLanguageKey = rtnVal + "-" + configuration.locale.getCountry();
                String potentialLanguage = sSharedInstance.mLanguageMapping.get( potentialLanguageKey );
                if ( null != potentialLanguage )
                {
                    rtnVal = potentialLanguage;
                }
            }
        }

        return rtnVal;
    }

    /**
     * Returns the user's preferred language as mapped by lookupMappedLanguage().
     */
    public static String userPreferredLanguage()
    {
        String rtnVal = "";

        rtnVal = lookupMappedLanguage();

        return rtnVal;
    }

    /**
     * Returns the given display height plus the navigation bar height when the
     * device appears to use a software navigation bar.
     */
    @SuppressLint("NewApi")
    private static int getHeightFull(int deviceHeight)
    {
        // Adds the system navigation_bar_height dimension when the device seems to lack hardware
        // keys. That is: no HOME key, no menu key (from ICS the permanent-menu-key check replaces
        // the BACK check), or a configuration string containing hasNavBar=1. If the dimension is
        // not found, the height is returned unchanged.
        int rtnVal = deviceHeight;

        boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);

        boolean hasMenuKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            hasMenuKey = ViewConfiguration.get(bfgManager.getBaseContext()).hasPermanentMenuKey();
        }

        String configurationString = bfgManager.getBaseContext().getResources().getConfiguration().toString();

        if (!hasMenuKey || !hasHomeKey || configurationString.contains("hasNavBar=1")) {
            int resourceId = bfgManager.getBaseContext().getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                rtnVal += bfgManager.getBaseContext().getResources().getDimensionPixelSize(resourceId);
            }
        }
        return rtnVal;
    }

    /**
     * Returns WxH from the default display, adding the navigation bar height except on devices
     * whose manufacturer is Amazon. With isOrderedLandscape, tablets put the larger side first and
     * phones the smaller: a tablet at 800 by 1280 gives 1280x800, and a phone at 1920 by 1080
     * gives 1080x1920. Without the flag, the current width and height are used as they are. A
     * NullPointerException inside the try leaves the empty string.
     */
    public static String getResolution( boolean isOrderedLandscape )
    {
        String rtnVal = "";
        WindowManager wm = (WindowManager) bfgManager.getBaseContext().getSystemService(
                Context.WINDOW_SERVICE);
        try
        {
            int deviceWidth = wm.getDefaultDisplay().getWidth();
            int deviceHeight = wm.getDefaultDisplay().getHeight();

            if ( !Build.MANUFACTURER.equalsIgnoreCase("Amazon") )
            {
                deviceHeight = getHeightFull(deviceHeight);
            }
            if (isOrderedLandscape) {
                if (isTablet()) {
                    if (deviceHeight > deviceWidth) {
                        rtnVal = String.format(Locale.US, "%dx%d", deviceHeight, deviceWidth);
                    } else {
                        rtnVal = String.format(Locale.US, "%dx%d", deviceWidth, deviceHeight);
                    }
                } else {
                    if (deviceWidth > deviceHeight) {
                        rtnVal = String.format(Locale.US, "%dx%d", deviceHeight, deviceWidth);
                    } else {
                        rtnVal = String.format(Locale.US, "%dx%d", deviceWidth, deviceHeight);
                    }
                }
            } else {
                rtnVal = String.format(Locale.US, "%dx%d", deviceWidth, deviceHeight);
            }
        }
        catch ( NullPointerException nullPointer )
        {
            // Do nothing we'll just use default value.
        }
        return rtnVal;
    }

    /**
     * Resolves a string resource by name in the current locale; an unknown name gives id 0, and
     * getString then throws Resources.NotFoundException.
     */
    public static String getStringFromRes( String keyName )
    {
        String rtnVal = "";
        int resourceId = bfgUtils.getResourceId( bfgManager.getBaseContext() , "string" , keyName );
        Resources r = bfgManager.getBaseContext().getResources();
        rtnVal = r.getString( resourceId );
        return rtnVal;
    }

    /**
     * Builds a temporary Resources for the given language on the app's AssetManager and the parent
     * activity's display metrics, reads the string, then restores the app's configuration. Any
     * exception, such as a missing parent activity or string, falls back to getStringFromRes in
     * the current locale. locale goes straight to new Locale, so it expects a language code such
     * as fr.
     */
    public static String getLocalizedStringFromRes(String keyName, String locale) {
        String rtnVal;
        try {
            Resources baseRes = bfgManager.getBaseContext().getResources();
            Configuration conf = new Configuration(baseRes.getConfiguration());
            conf.locale = new Locale(locale);
            DisplayMetrics metrics = new DisplayMetrics();
            bfgManager.getParentViewController().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            Resources localizedRes = new Resources(bfgManager.getBaseContext().getAssets(), metrics, conf);

            try {
                rtnVal = localizedRes.getString(getResourceId(bfgManager.getBaseContext(), "string", keyName));
            } finally {
                // The new Resources set the shared AssetManager to this locale; set the app's back.
                baseRes.updateConfiguration(baseRes.getConfiguration(), baseRes.getDisplayMetrics());
            }
        } catch (Exception e) {
            rtnVal = getStringFromRes(keyName);
        }

        return rtnVal;
    }
    
    /**
     * decodeResource scales the drawable for the device density; an unknown name reaches it as id
     * 0.
     */
    public static Bitmap getBitmapFromRes( String keyName )
    {
        int resourceId = bfgUtils.getResourceId( bfgManager.getBaseContext() , "drawable" , keyName );
        Resources r = bfgManager.getBaseContext().getResources();
        return BitmapFactory.decodeResource( r , resourceId );
    }

    public static Drawable getDrawableFromRes( String keyName )
    {
        int resourceId = bfgUtils.getResourceId( bfgManager.getBaseContext() , "drawable" , keyName );
        Resources r = bfgManager.getBaseContext().getResources();
        return r.getDrawable( resourceId );
    }

    /**
     * Sets the image on the view directly, so this must run on the UI thread.
     */
    public static void loadImageFromRes( String keyName , ImageView sourceImageView )
    {
        int resourceId = bfgUtils.getResourceId( bfgManager.getBaseContext() , "drawable" , keyName );
        sourceImageView.setImageResource( resourceId );
    }

    public static int getColorFromRes( String keyName )
    {
        int resourceId = bfgUtils.getResourceId( bfgManager.getBaseContext() , "color" , keyName );
        return bfgManager.getBaseContext().getResources().getColor( resourceId );
    }

    /**
     * Number values convert directly; any other non-null value is parsed from its toString, so the
     * string 2.5 gives 2.5 and non-numeric text throws NumberFormatException. Only a missing key
     * returns failSafe.
     */
    public static double readDoubleFromDictionary( Hashtable<String , Object> aDictionary , String aKey ,
            double failSafe )
    {
        double rtnVal = failSafe;

        Object objVal = aDictionary.get( aKey );
        if ( objVal instanceof Number )
        {
            rtnVal = ( ( Number ) objVal ).doubleValue();
        }
        else if ( objVal != null )
        {
            rtnVal = Double.parseDouble( objVal.toString() );
        }

        return rtnVal;
    }

    /**
     * Simplifies reading float values out of a dictionary.
     */
    public static double readFloatFromDictionary( Hashtable<String , Object> aDictionary , String aKey ,
            float failSafe )
    {
        // Goes through the double reader and narrows the value to float, but the declared double
        // return type widens it back, so callers get float precision inside a double.
        double failSafeAsDouble = readDoubleFromDictionary( aDictionary , aKey , failSafe );

        return ( float ) failSafeAsDouble;
    }

    /**
     * Truncates toward zero after the double read: 2.9 and the string 2.9 both give 2, and -2.9
     * gives -2.
     */
    public static int readIntFromDictionary( Hashtable<String , Object> aDictionary , String aKey , int failSafe )
    {
        double failSafeAsDouble = readDoubleFromDictionary( aDictionary , aKey , failSafe );

        return ( int ) failSafeAsDouble;
    }

    /**
     * Any non-null value becomes its toString, so an Integer 7 gives the string 7; failSafe is
     * used only for a missing key.
     */
    public static String readStringFromDictionary( Hashtable<String , Object> aDictionary , String aKey ,
            String failSafe )
    {
        String rtnVal = failSafe;

        Object value = aDictionary.get( aKey );
        if ( value instanceof String )
        {
            rtnVal = ( String ) value;
        }
        else if ( value != null )
        {
            rtnVal = value.toString();
        }

        return rtnVal;
    }

    /**
     * Converts through toString and stringToBoolean, so Boolean TRUE, the string yes and the
     * Integer 1 all give true; text it does not recognise keeps failSafe.
     */
    public static boolean readBooleanFromDictionary( Hashtable<String , Object> aDictionary , String aKey ,
            boolean failSafe )
    {
        boolean rtnVal = failSafe;

        Object value = aDictionary.get( aKey );
        if ( value != null )
        {
            rtnVal = stringToBoolean( value.toString() , failSafe );
        }

        return rtnVal;
    }

    /**
     * yes, true, no and false match in any letter case, while 1 and 0 must match exactly; anything
     * else, such as maybe or 2, returns failSafe. inputString must be non-null.
     */
    public static boolean stringToBoolean( String inputString , boolean failSafe )
    {
        boolean rtnVal = failSafe;

        if ( inputString.equalsIgnoreCase( "yes" ) || inputString.equalsIgnoreCase( "true" ) ||
                inputString.equals( "1" ) )
        {
            rtnVal = true;
        }
        else if ( inputString.equalsIgnoreCase( "no" ) || inputString.equalsIgnoreCase( "false" ) ||
                inputString.equals( "0" ) )
        {
            rtnVal = false;
        }

        return rtnVal;
    }

    /**
     * Returns a <code>Number</code> extracted from the dictionary for the given
     * key.
     */
    public static Number readNumberFromDictionary( Hashtable<String , Object> aDictionary , String aKey )
    {
        // Non-Number values are parsed as a Double, so the string 42 comes back as Double 42.0;
        // text that does not parse, and a missing key, give null.
        Number rtnVal = null;
        Object value = aDictionary.get( aKey );

        if ( value instanceof Number )
        {
            rtnVal = ( ( Number ) value );
        }
        else if ( value != null )
        {
            try
            {
                rtnVal = Double.valueOf( value.toString() );
            }
            catch ( Exception ignored )
            {
            }
        }

        return rtnVal;
    }

    /**
     * This method helps you pass a string to the SHA1 algorithm.
     * 
     * @param input String to hash
     * @return Hex representation of hashed string.
     */
    public static String sha1StringAsHex( String input ) throws NoSuchAlgorithmException
    {
        // Encodes input with the platform default charset, hashes it, and writes each of the 20
        // digest bytes as two lowercase hex digits, 40 characters in all. %02x prints a negative
        // byte as its unsigned value, so -1 becomes ff.
        StringBuilder rtnVal = new StringBuilder();

        MessageDigest shaDigestGenerator = MessageDigest.getInstance( "SHA-1" );
        shaDigestGenerator.update( input.getBytes() );

        byte[] digestBytes = shaDigestGenerator.digest();
        for ( byte hashByte : digestBytes )
        {
            rtnVal.append( String.format( "%02x" , hashByte ) );
        }

        return rtnVal.toString();
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the input's default-charset bytes, or null for
     * null input or a missing algorithm. OR-ing 0x100 forces three hex digits so that
     * substring(1,3) keeps two with a leading zero: byte 0x0a becomes 10a and then 0a.
     */
    public static String MD5(String md5) {
        if (md5 != null)
        {
            try
            {
                java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
                byte[] digest = md.digest(md5.getBytes());
                StringBuffer hexString = new StringBuffer();
                for (int i = 0; i < digest.length; i++)
                {
                    hexString.append(Integer.toHexString((0xFF & digest[i]) | 0x100).substring(1,3));
                }
                return hexString.toString();
            }
            catch (NoSuchAlgorithmException e)
            {
                bfgLog.e( TAG , "Failed to MD5 encode string " );
            }
        }
        return null;
    }

    /**
     * ApplicationInfo.name holds the class name of a custom Application subclass and is null
     * otherwise, in which case the package name is returned; the result is null without a base
     * context.
     */
    public static String getApplicationName()
    {
        String rtnVal = null;

        Context baseContext = bfgManager.getBaseContext();
        if ( baseContext != null )
        {
            ApplicationInfo applicationInfo = baseContext.getApplicationInfo();
            rtnVal = applicationInfo.name;
            if ( rtnVal == null )
            {
                rtnVal = bfgUtils.getAppIdentifier();
            }
        }

        return rtnVal;
    }

    /**
     * Returns the installed package's integer versionCode as a decimal string, or null when there
     * is no context or the lookup fails.
     */
    public static String getAppVersionCode()
    {
        String rtnVal = null;

        Context baseContext = bfgManager.getBaseContext();
        if ( baseContext != null )
        {
            PackageManager packageManager = baseContext.getPackageManager();
            String packageName = baseContext.getPackageName();
            try
            {
                PackageInfo packageInfo = packageManager.getPackageInfo( packageName , 0 );
                rtnVal = Integer.toString( packageInfo.versionCode );
            }
            catch ( Exception e )
            {
                bfgLog.e( "bfgManager" ,
                        "Exception occurred attempting to retrieve package version info" );
            }
        }
        return rtnVal;
    }

    /**
     * Same lookup as getAppVersionCode but returns versionName, which can itself be null.
     */
    public static String getAppVersionName()
    {
        String rtnVal = null;

        Context baseContext = bfgManager.getBaseContext();
        if ( baseContext != null )
        {
            PackageManager packageManager = baseContext.getPackageManager();
            String packageName = baseContext.getPackageName();
            try
            {
                PackageInfo packageInfo = packageManager.getPackageInfo( packageName , 0 );
                rtnVal = packageInfo.versionName;
            }
            catch ( Exception e )
            {
                bfgLog.debug( "bfgManager" ,
                        "Exception occurred attempting to retrieve package version info for versionName" );
            }
        }
        return rtnVal;
    }

    /**
     * Returns the application label from the package manager, resolved against the current
     * configuration, or null on failure.
     */
    public static String getAppDisplayName()
    {
        String rtnVal = null;

        Context baseContext = bfgManager.getBaseContext();
        if ( baseContext != null )
        {
            PackageManager packageManager = baseContext.getPackageManager();
            String packageName = baseContext.getPackageName();
            try
            {
                CharSequence displayAppName = packageManager.getApplicationLabel( packageManager.getApplicationInfo( packageName , 0 ) );
                if ( displayAppName != null )
                {
                    rtnVal = displayAppName.toString();
                }
            }
            catch ( Exception e )
            {
                bfgLog.e( "bfgManager" ,
                        "Exception occurred attempting to retrieve application display name" );
            }
        }

        return rtnVal;
    }

    /**
     * Returns Settings.Secure.ANDROID_ID; requires a non-null base context.
     */
    public static String getUniqueIdentifier()
    {
        return Settings.Secure.getString( bfgManager.getBaseContext().getContentResolver() , Settings.Secure.ANDROID_ID );
    }

    /**
     * Returns the package name, or an empty string after logging when no base context is set, so
     * callers never get null from it.
     */
    public static String getAppIdentifier()
    {
        String rtnVal = "";

        Context baseContext = bfgManager.getBaseContext();
        if ( baseContext != null )
        {
            rtnVal = baseContext.getPackageName();
        }
        else
        {
            bfgLog.e(TAG, "getAppIdentifier() returning empty string because there is a null base context on bfgManager");
        }

        return rtnVal;
    }

    /**
     * Takes the text after the last dot of the package name, so a.b.game gives game. A name
     * without dots is returned whole, because lastIndexOf gives -1 and substring starts at 0.
     */
    public static String lastPartOfBundleIdentifier()
    {
        final String rtnVal;

        final String currentAppId = bfgUtils.getAppIdentifier();
        if ( currentAppId != null )
        {
            int periodIndex = currentAppId.lastIndexOf( '.' );
            rtnVal = currentAppId.substring( periodIndex + 1 );
        }
        else
        {
            rtnVal = "";
        }

        return rtnVal;
    }

    /**
     * Shows a dialog the user cannot cancel, with one button labelled by the ok string resource
     * that only dismisses it; an empty or null title is left off. Must be called on the activity's
     * UI thread.
     */
    public static void displayAlertWithTitle(final Activity activity, final String title, final String msg)
    {
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);

        String ok = getStringFromRes("ok");

        alertBuilder.setCancelable(false);
        if ( !TextUtils.isEmpty( title ) )
        {
            alertBuilder.setTitle(title);
        }
        alertBuilder.setMessage(msg);

        alertBuilder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = alertBuilder.create();
        alert.setOwnerActivity(activity);
        alert.show();
    }

    /**
     * Reads the UID setting, giving 0 when it is unset.
     */
    public static Long uid()
    {
        Long rtnVal = 0L;

        rtnVal = bfgSettings.getLong( "UID" , rtnVal );

        return rtnVal;
    }

    public static String googleAid ( )
    {
        String rtnVal = null;
        rtnVal = bfgSettings.getString ( "GoogleAdvertisingID" , null );

        return rtnVal;
    }

    /**
     * The stored value is cast to int, so it must be an Integer; any other stored type throws
     * ClassCastException. Gives 0 when unset.
     */
    public static int googleLimitAdTracking ( )
    {
        int rtnVal = 0;
        if( bfgSettings.get ( "googleAdvertisingEnabled" , null ) != null){
            rtnVal = (int) bfgSettings.get ( "googleAdvertisingEnabled" , null );
        }

        return rtnVal;
    }

    public static String amazonAid ( )
    {
        String rtnVal = null;
        rtnVal = bfgSettings.getString ( "AmazonAdvertisingID" , null );

        return rtnVal;
    }

    /**
     * Same rules as googleLimitAdTracking, for the amazon setting.
     */
    public static int amazonLimitAdTracking ( )
    {
        int rtnVal = 0;
        if( bfgSettings.get ( "amazonAdvertisingEnabled" , null ) != null){
            rtnVal = (int) bfgSettings.get ( "amazonAdvertisingEnabled" , null );
        }

        return rtnVal;
    }

    /**
     * Returns the stored BFGUDID, or the constant default when none is stored; the link and URL
     * builders insert this value.
     */
    public static String bfgUDID()
    {
        final String defaultMessage = "0000000000000000000000000000000000000000";
        String rtnVal = null;

        rtnVal = bfgSettings.getString( "BFGUDID" , defaultMessage );

        return rtnVal;
    }

    public static String getDeviceIdiom( )
    {
        return isTablet( ) ? "tablet" : "phone";
    }

    /**
     * Returns the network operator name with each & turned into +, so the name cannot split a
     * query string once substituted into a URL; needs the TelephonyManager from the base context.
     */
    public static String getDeviceCarrier( )
    {
        String rtnVal = "unkown";

        Context baseContext = bfgManager.getBaseContext();
        if ( baseContext != null ){
            TelephonyManager telManager = (TelephonyManager)baseContext.getSystemService(Context.TELEPHONY_SERVICE);
            rtnVal = telManager.getNetworkOperatorName();
        }

        return rtnVal.replace('&', '+');
    }

    /**
     * Returns the zone's standard offset as an HHMM-style integer, without daylight saving.
     * offsetInMillis / 36000 is the offset in hundredths of an hour, and its fractional part is
     * rescaled to minutes. For +5:30 (19800000 ms): 5*100 = 500, 19800000/36000 = 550, 550-500 =
     * 50, 60*0.5 = 30, giving 530. For -3:30 the same steps give -300 and -30, so -330.
     */
    public static int getCurrentGMTOffset()
    {
        int rtnVal = 0;

        GregorianCalendar date = new GregorianCalendar( );

        // Raw offset from GMT (daylight saving time is not included), returned as HHMM
        TimeZone tz = date.getTimeZone();
        int offsetInMillis = tz.getRawOffset();
        rtnVal = offsetInMillis/(60 * 60 * 1000) * 100;
        int offsetInMinutes = offsetInMillis/(600 * 60);
        offsetInMinutes -= rtnVal;
        offsetInMinutes = (int) ( 60.0 * ( offsetInMinutes / 100.0 ) );

        rtnVal += offsetInMinutes;

        return rtnVal;
    }

    /**
     * Replaces every occurrence, and a null base is returned as null. toReplace must be non-null;
     * a null replaceWith makes String.replace throw when toReplace is present.
     */
    public static String replaceString( String base , String toReplace , String replaceWith ){
        String rtnVal = base;

        if( base != null && base.contains( toReplace ) ){
            rtnVal = base.replace( toReplace , replaceWith );
        }

        return rtnVal;
    }

    /**
     * Fills a link template in order: &amp becomes &, then the source type, the package-name
     * suffix and BFGUDID replace their tokens, each wherever it appears.
     */
    public static String replace_U1LINK_Keywords( String u1Link , String sourceType )
    {
        String rtnVal = null;

        bfgLog.debug( TAG , "replace_U1LINK_Keywords original = " + u1Link );

        rtnVal = bfgUtils.replaceString( u1Link , "&amp" , "&" );
        rtnVal = bfgUtils.replaceString( rtnVal , "BFGLIBSOURCETYPE" , sourceType );
        rtnVal = bfgUtils.replaceString( rtnVal , "BFGLIBBUNDLEIDSUFFIX" , bfgUtils.lastPartOfBundleIdentifier() );
        rtnVal = bfgUtils.replaceString( rtnVal , "BFGLIBUDID" , bfgUDID() );

        bfgLog.debug( TAG , "replace_U1LINK_Keywords updated = " + rtnVal );

        return rtnVal;
    }

    /**
     * Keeps only ASCII letters and digits, so My Game! becomes MyGame; null stays null.
     */
    private static String removeNonAlphaNumerics(String input)
    {
        String rtnStr = null;
        if(input != null)
        {
            rtnStr = input.replaceAll("[^A-Za-z0-9]","");
        }

        return rtnStr;
    }

    /**
     * Computes the app name once and caches it in sAppName. The app_name string is read through a
     * Resources built with a default US configuration, so the name does not vary with the device
     * language, then stripped to ASCII letters and digits. A non-empty bfg_override_app_name
     * setting, after the same stripping, replaces it but must pass isValidAppName or
     * InvalidParameterException is thrown. The final name must also pass, else the exception says
     * whether it was missing or malformed; a null base context throws NullPointerException.
     */
    public static String getAppName()
    {
        if (sAppName == null)
        {
            Context context = bfgManager.getBaseContext();
            if (context == null)
            {
                throw new NullPointerException(String.format("%s: Base Context is null", TAG));
            }

            // Read the "app_name" string resource using the default US configuration.
            Configuration config = new Configuration();
            config.setToDefaults();
            config.locale = Locale.US;
            Resources resources = new Resources(context.getAssets(), null, config);

            String tempName = resources.getString(getResourceId(context, "string", "app_name"));
            tempName = removeNonAlphaNumerics(tempName);

            // A "bfg_override_app_name" setting replaces the resource name when present.
            String appNameOverride = bfgSettings.getString("bfg_override_app_name", null);
            appNameOverride = removeNonAlphaNumerics(appNameOverride);
            if (appNameOverride != null && !TextUtils.isEmpty(appNameOverride))
            {
                // if the override is valid, use it as the app's name
                if (isValidAppName(appNameOverride))
                {
                    tempName = appNameOverride;
                }

                // the override is invalid, throw exception
                else
                {
                    String message = String.format("%s: 'bfg_override_app_name' : '%s' is invalid in bfg_first_launch_settings.json", TAG, appNameOverride);
                    bfgLog.e(TAG, message);
                    throw new InvalidParameterException(message);
                }
            }

            // validate the app name from either source: resource name or override name
            if (isValidAppName(tempName))
            {
                sAppName = tempName;
            }

            // the app's name is invalid; report whether it was missing or malformed
            else
            {
                if (TextUtils.isEmpty(tempName))
                {
                    String message = String.format("%s: No app_name was provided - Required string", TAG);
                    bfgLog.e(TAG, message);
                    throw new InvalidParameterException(message);
                }

                else
                {
                    String message = String.format("%s: app_name (normal or overridden) '%s' is invalid", TAG, tempName);
                    bfgLog.e(TAG, message);
                    throw new InvalidParameterException(message);
                }
            }
        }
        return sAppName;
    }

    /**
     * Invalid when nothing remains after stripping non-alphanumerics or when longer than
     * MAX_APP_NAME_LENGTH, so a 51-character name fails. Callers pass names already stripped, so
     * the length checked is that of the stripped text.
     */
    private static boolean isValidAppName(String appName)
    {
        boolean validAppName = false;

        // Validate the name
        if (TextUtils.isEmpty(removeNonAlphaNumerics(appName)))
        {
            bfgLog.e(TAG, String.format("App name value of '%s' is invalid, app_name can only contain alphanumeric string.", appName));
        }

        // Validate that the name is not longer than 50 characters
        else if (appName.length() > MAX_APP_NAME_LENGTH)
        {
            bfgLog.e(TAG, String.format("App name value of '%s' is invalid because it is longer than %d characters.", appName, MAX_APP_NAME_LENGTH));
        }

        // we are good
        else
        {
            validAppName = true;
        }

        return validAppName;
    }

    /**
     * Buckets by the shorter side first: 800 or more gives SCREEN_RESOLUTION_800, and exactly 720,
     * 600 or 480 give their own buckets. Other shorter sides fall back on the longer side. For
     * 1280, a shorter side over 720 gives 800 (1280 by 752, for example) and anything else gives
     * 720. 1024 gives 600, and everything else gives 480. The order of width and height does not
     * matter.
     */
    public static int getScreenResolutionType( int width , int height )
    {
        int rtnVal = SCREEN_RESOLUTION_480;
        int biggestDimension = width;
        int smallestDimension = height;

        if ( width > height )
        {
            biggestDimension = width;
            smallestDimension = height;
        }
        else
        {
            biggestDimension = height;
            smallestDimension = width;
        }

        if ( smallestDimension >= 800 )
        {
            rtnVal = SCREEN_RESOLUTION_800;
        }
        else if ( smallestDimension == 720 )
        {
            rtnVal = SCREEN_RESOLUTION_720;
        }
        else if ( smallestDimension == 600 )
        {
            rtnVal = SCREEN_RESOLUTION_600;
        }
        else if ( smallestDimension == 480 )
        {
            rtnVal = SCREEN_RESOLUTION_480;
        }
        // No exact match on the smaller dimension; guess from the larger one
        else if ( biggestDimension == 1280 )
        {
            if ( smallestDimension > 720 )
            {
                rtnVal = SCREEN_RESOLUTION_800;
            }
            else
            {
                if ( smallestDimension == 720 )
                {
                    rtnVal = SCREEN_RESOLUTION_720;
                }
                else
                {
                    rtnVal = SCREEN_RESOLUTION_720;
                    bfgLog.debug(TAG, "Exact screen height not available; guessing 1280 x 720");
                }
            }
        }
        else if ( biggestDimension == 1024 )
        {
            rtnVal = SCREEN_RESOLUTION_600;
        }
        else
        {
            if ( biggestDimension == 800 || biggestDimension == 854 )
            {
                rtnVal = SCREEN_RESOLUTION_480;
            }
            else
            {
                rtnVal = SCREEN_RESOLUTION_480;
                bfgLog.debug(TAG, "Exact screen dimensions not available; guessing 800/854 x 480");
            }
        }

        return rtnVal;
    }

    /**
     * Same value as System.currentTimeMillis().
     */
    public static long getMsSinceEpoch( )
    {
        long rtnVal = 0L;
        Date now = new Date();

        rtnVal = now.getTime();

        return rtnVal;
    }

    /**
     * Converts the replacement tokens with their respective values.
     * 
     * The result is built from urlPrefix followed by variableOverrides. A non-null urlString
     * names the setting whose value replaces requestURL (the default server) in VAR_SERVER.
     * If requestURL is not null the entire string is URI-encoded.
     */
    public String _replaceURLKeywords( String urlString , String requestURL ,  String urlPrefix , String variableOverrides )
    {
        // Joins urlPrefix and variableOverrides (either may be null) and replaces the VAR_ tokens
        // in a fixed order. VAR_SERVER takes the setting named urlString, defaulting to
        // requestURL, or requestURL itself when urlString is null. Carrier, brand and model are
        // URL-encoded first, since they can hold spaces or &. When requestURL is non-null, the
        // result passes through URI(null, ssp, null), which percent-quotes characters such as
        // spaces; a failure there leaves the unquoted string.
        String rtnVal = null;

        Date nowDate = bfgTimeManager.sharedInstance().adjustedDate();
        String resolution = bfgUtils.getResolution( false );
        StringBuilder masterPrefixBuilder = new StringBuilder();

        if ( null != urlPrefix )
        {
            masterPrefixBuilder.append( urlPrefix );
        }

        if ( null != variableOverrides )
        {
            masterPrefixBuilder.append( variableOverrides );
        }

        rtnVal = masterPrefixBuilder.toString();

        rtnVal = bfgUtils.replaceString( rtnVal , "VAR_SERVER" , null != urlString ? bfgSettings.getString( urlString , requestURL ) : requestURL );
        rtnVal = bfgUtils.replaceString( rtnVal , "VAR_UDID" , bfgUDID() );
        // The version is printed as eight zero-padded hex digits, so 0x601 becomes 00000601.
        rtnVal = bfgUtils.replaceString( rtnVal , "VAR_BFG_VER" , String.format("%08x", bfgLibPrefix.BFGLIB_VERSION_CURRENT) );
        // Both timestamps format the same adjusted moment read at the start, so the PST and local
        // fields describe one instant.
        rtnVal = bfgUtils.replaceString( rtnVal , "VAR_TIMESTAMP_PST" , bfgUtils.sharedInstance().getDateFormatterPST().format( nowDate ) );
        rtnVal = bfgUtils.replaceString( rtnVal , "VAR_TIMESTAMP_CUR" , bfgUtils.sharedInstance().getDateFormatterCurrentZone().format( nowDate ) );
        rtnVal = bfgUtils.replaceString( rtnVal , "VAR_LANGUAGE" , bfgUtils.userPreferredLanguage() );
        // VAR_BUNDLE_ID_SUFFIX must be replaced before VAR_BUNDLE_ID; in the other order the
        // suffix token would become the full package name followed by a literal _SUFFIX.
        rtnVal = bfgUtils.replaceString( rtnVal , "VAR_BUNDLE_ID_SUFFIX" , bfgUtils.lastPartOfBundleIdentifier() );
        rtnVal = bfgUtils.replaceString( rtnVal , "VAR_BUNDLE_ID" , bfgUtils.getAppIdentifier() );
        rtnVal = bfgUtils.replaceString( rtnVal , "VAR_RESOLUTION" , resolution );
        rtnVal = bfgUtils.replaceString( rtnVal , "VAR_OS_VER" , String.valueOf( Build.VERSION.RELEASE) );
        rtnVal = bfgUtils.replaceString( rtnVal , "VAR_API_LEVEL" , String.valueOf( Build.VERSION.SDK_INT ) );
        rtnVal = bfgUtils.replaceString( rtnVal , "VAR_APP_STORE" , bfgPurchase.sharedInstance().getAppstoreName() );
        rtnVal = bfgUtils.replaceString( rtnVal , "VAR_APP_VERSION" , bfgUtils.getAppVersionCode() );
        rtnVal = bfgUtils.replaceString( rtnVal , "VAR_USERID" , String.valueOf( bfgManager.sharedInstance().userID( ) ) );

        try {
            rtnVal = bfgUtils.replaceString(rtnVal, "VAR_DEVICE_CARRIER", URLEncoder.encode(bfgUtils.getDeviceCarrier(), "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        try {
            rtnVal = bfgUtils.replaceString(rtnVal, "VAR_DEVICE_BRAND", URLEncoder.encode(Build.MANUFACTURER, "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        try {
            rtnVal = bfgUtils.replaceString( rtnVal , "VAR_DEVICE_MODEL" , URLEncoder.encode(Build.MODEL, "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        rtnVal = bfgUtils.replaceString( rtnVal , "VAR_DEVICE_IDIOM" , bfgUtils.getDeviceIdiom() );
        rtnVal = bfgUtils.replaceString( rtnVal , "VAR_COUNTRY_CODE" , Locale.getDefault().getCountry() );
        rtnVal = bfgUtils.replaceString( rtnVal , "VAR_LANGUAGE" , Locale.getDefault().getLanguage() );

        bfgLog.debug(TAG, "getFinalURL finalURL = " + rtnVal );

        if ( requestURL != null )
        {
            try
            {
                URI urlWrapper = new URI( null , rtnVal , null );
                rtnVal = urlWrapper.toString();
            }
            catch (Exception e)
            {
                bfgLog.debug(TAG, "replaceURLKeywords: Exception encountered replacing keywords in URL");
            }
        }

        return rtnVal;
    }

    /**
     * Static entry point that goes through the singleton, because _replaceURLKeywords uses its
     * date formatters.
     */
    public static String replaceURLKeywords( String urlToUse , String requestURL , String urlPrefix , String variableOverrides )
    {
        String rtnVal = null;

        rtnVal = sharedInstance()._replaceURLKeywords( urlToUse , requestURL , urlPrefix , variableOverrides );

        return rtnVal;
    }

    /**
     * Drops the last slash and whatever follows it: a/b/c gives a/b, a/b/ gives a/b, and text
     * without a slash is returned unchanged. aString must be non-null.
     */
    public static String stringByDeletingLastPathComponent( String aString )
    {
        String rtnVal = aString;
        int lastSlash = rtnVal.lastIndexOf( '/' );
        if ( lastSlash != -1 )
        {
            rtnVal = rtnVal.substring( 0 , lastSlash );
        }

        return rtnVal;
    }

    /**
     * Returns the final path segment, ignoring one trailing slash: a/b/c gives c, abc/ gives abc,
     * a/b/ gives b and /abc/ gives abc. A lone slash and text without a slash are returned
     * unchanged, and null gives null.
     */
    public static String lastPathComponent( String aString )
    {
        String rtnVal = null;
        if ( aString != null )
        {
            rtnVal = aString;
            int pathLength = rtnVal.length();
            int firstSlash = rtnVal.indexOf( '/' );

            int lastSlash = rtnVal.lastIndexOf( '/' );
            if ( lastSlash != -1 )
            {
                // If the last slash is not the end of the string, we can simply take anything after that index.
                if ( lastSlash != pathLength - 1 )
                {
                    rtnVal = rtnVal.substring( lastSlash + 1 );
                }
                else
                {
                    // If the there's only one slash at the beginning of the string, we can't do anything...
                    if ( lastSlash == 0 )
                    {
                        // Do nothing (return the string)
                    }
                    else if ( firstSlash == lastSlash )
                    {
                        // The first slash is the same as the last; meaning there's only one slash at the end.
                        rtnVal = rtnVal.substring( 0 , lastSlash );
                    }
                    else
                    {
                        // A slash is at the end of the string, but there are at least two.
                        // The simplest way to handle this is to find the slash before this one.
                        int stopIndex = lastSlash - 1;
                        // Searching back from just before the trailing slash finds the previous
                        // slash; for a/b/ that is index 1, so the substring covers index 2 only
                        // and gives b.
                        lastSlash = rtnVal.lastIndexOf( '/' , stopIndex );
                        rtnVal = rtnVal.substring( lastSlash + 1 , stopIndex + 1 );
                    }
                }
            }
        }

        return rtnVal;
    }

    /**
     * Builds a JSON POST payload. With device info, a key=value list of VAR_ tokens is expanded by
     * replaceURLKeywords (requestURL is null, so no URI quoting) and parsed back into a map
     * through a placeholder URI's query; deviceInfo and raveID entries are then added. extraValues
     * are put last, so their keys override generated ones. Without device info the payload holds
     * only extraValues, or is an empty object when that is null too.
     */
    public static String standardizePostPayload( boolean includeDeviceLevelInfo , Hashtable<String, Object> extraValues ) {
        String rtnVal = null;
        String propertyList = null;

        if( includeDeviceLevelInfo )
        {
            propertyList = replaceURLKeywords( null, null , null, "bfgudid=VAR_UDID&bfglib=VAR_BFG_VER&bundleID=VAR_BUNDLE_ID&datetime=VAR_TIMESTAMP_PST&language=VAR_LANGUAGE&resolution=VAR_RESOLUTION&platform=android&appStore=VAR_APP_STORE&userID=VAR_USERID&appVersion=VAR_APP_VERSION&countryCode=VAR_COUNTRY_CODE&deviceCarrier=VAR_DEVICE_CARRIER&osVersion=VAR_OS_VER&apiLevel=VAR_API_LEVEL&deviceBrand=VAR_DEVICE_BRAND&deviceModel=VAR_DEVICE_MODEL&deviceIdiom=VAR_DEVICE_IDIOM" );
        }


        Hashtable<String, Object> propertyMap;

        if ( propertyList != null )
        {
            propertyMap = new Hashtable<String , Object>();

            // Parse the key/value list through a placeholder URI's query string
            String referenceURIString = "http://www.example.com/?" + propertyList;

            Uri referenceURI = Uri.parse( referenceURIString );

            Set<String> queryParameterNames = getQueryParameterNames( referenceURI );

            for ( String key : queryParameterNames )
            {
                String value = referenceURI.getQueryParameter( key );
                propertyMap.put( key , value );
            }

        }
        else
        {
            propertyMap = new Hashtable<String , Object>();
        }

        if(includeDeviceLevelInfo && bfgUDIDManager.sharedInstance().getDeviceServiceData() != null)
        {
            Hashtable<String, Object> deviceInfoHash = bfgUDIDManager.sharedInstance().getDeviceServiceData();
            bfgRaveInternal cleavage = bfgRaveInternal.sharedInstance();

            // A volatile Rave id is attached once and then cleared through clearVolatileId, so
            // only the next payload carries it.
            if( cleavage.isRaveInitialized() && cleavage.getVolatileRaveId() != null)
            {
                deviceInfoHash.put( "volatileRaveId", cleavage.getVolatileRaveId());
                cleavage.clearVolatileId();
            }
            propertyMap.put("deviceInfo", deviceInfoHash);
        }

        if ( includeDeviceLevelInfo )
        {
            String raveID = bfgRaveInternal.sharedInstance().raveId();
            if(TextUtils.isEmpty(raveID))
            {
                // A fixed 32-character placeholder is used when no Rave id is known, so the raveID
                // key is always present with device info.
                raveID = "00000000000000000000000000000000";
            }

            propertyMap.put( "raveID", raveID );
        }

        if ( null != extraValues )
        {
            propertyMap.putAll( extraValues );
        }

        rtnVal = bfgSettings.writeToJSON( propertyMap );

        return rtnVal;
    }

    /**
     * Fills the form-style template: the apiKey goes in first, then the JSON payload replaces
     * VAR_PAYLOAD as it stands.
     */
    public static String standardizePostBody( final String apiKey , final boolean includeDeviceLevelInfo , final Hashtable<String, Object> extraValues )
    {
        final String postBodyTemplate = "apiKey=VAR_API_KEY&payload=VAR_PAYLOAD";
        String rtnVal = null;

        rtnVal = bfgUtils.replaceString( postBodyTemplate, "VAR_API_KEY", apiKey );
        rtnVal = bfgUtils.replaceString( rtnVal, "VAR_PAYLOAD", standardizePostPayload( includeDeviceLevelInfo , extraValues ) );

        return rtnVal;
    }

    /**
     * POST and GET URLs are built the same way: only the prefix is expanded, and no overrides are
     * appended.
     */
    public static String standardizePostURL( final String urlString, String requestURL , final String urlPrefix )
    {
        String rtnVal = null;

        rtnVal = replaceURLKeywords( urlString , requestURL , urlPrefix , null );

        return rtnVal;
    }

    public static String standardizeGetURL( final String urlString, String requestURL , final String urlPrefix )
    {
        String rtnVal = null;

        rtnVal = replaceURLKeywords( urlString , requestURL , urlPrefix , null );

        return rtnVal;
    }

    /**
     * Returns a shared US-locale formatter.
     * 
     * @return DateFormatter configured with a timezone of PST.
     */
    public DateFormat getDateFormatterPST( )
    {
        // Created on the first call for this instance; the zone comes from TimeZone.getTimeZone
        // with the id PST.
        if ( mPstFormatter == null )
        {
            mPstFormatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" , Locale.US );
            mPstFormatter.setTimeZone( TimeZone.getTimeZone( "PST" ) );
        }
        return mPstFormatter;
    }

    /**
     * Returns a shared US-locale formatter.
     * 
     * @return DateFormatter configured with the local device TimeZone.
     */
    public DateFormat getDateFormatterCurrentZone( )
    {
        // No zone is set, so it keeps the default time zone in force when it was created; the z
        // field prints that zone's short name.
        if ( mCurrentTimeZoneFormatter == null )
        {
            mCurrentTimeZoneFormatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss z" , Locale.US );
        }
        return mCurrentTimeZoneFormatter;
    }

    /**
     * Creates the bfgUtils singleton; reads the screen size and sets up the
     * language mapping. Use sharedInstance() to obtain it.
     */
    private bfgUtils( )
    {
        // Reads the default display once. In landscape the reported width and height are swapped
        // so the fields always hold portrait order; a 1280 by 800 landscape reading is stored as
        // width 800 and height 1280. Without a base context the sizes stay 0 and the bucket stays
        // at 480, while the language mapping is filled either way.
        Context baseContext = bfgManager.getBaseContext();

        if ( baseContext != null )
        {
            WindowManager w = ( WindowManager ) baseContext.getSystemService( Context.WINDOW_SERVICE );
            Display d = w.getDefaultDisplay();

            // Get the device resolution
            if ( baseContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
            {
                mScreenPixelWidth = d.getHeight();
                mScreenPixelHeight = d.getWidth();
            }
            else
            {
                mScreenPixelWidth = d.getWidth();
                mScreenPixelHeight = d.getHeight();
            }

            mDeviceResolution = getScreenResolutionType( mScreenPixelWidth , mScreenPixelHeight );
        }

        mLanguageMapping = new Hashtable<String, String>();
        mLanguageMapping.put( "zh-CN" , "zh-Hans" );
        mLanguageMapping.put( "zh-TW" , "zh-Hant" );

    }

    /**
     * This method returns the width of the display as measured in portrait orientation.
     * 
     * @return the width of the device in pixels.
     */
    public int getScreenPixelWidth( )
    {
        return this.mScreenPixelWidth;
    }

    /**
     * This method returns the height of the display as measured in portrait orientation.
     * 
     * @return the height of the device in pixels
     */
    public int getScreenPixelHeight( )
    {
        return mScreenPixelHeight;
    }

    /**
     * Returns true if the parent activity's current configuration is landscape.
     */
    public boolean isLandscape( )
    {
        // Uses the parent activity rather than the base context, and gives false when no activity
        // is set.
        boolean rtnVal = false;
        Activity baseActivity = bfgManager.getParentViewController();

        if ( baseActivity != null )
        {
            int orient = baseActivity.getResources().getConfiguration().orientation;
            rtnVal = orient == Configuration.ORIENTATION_LANDSCAPE;
        }

        return rtnVal;
    }

    /**
     * This method returns the general resolution of the digital display using
     * one of the defined 'SCREEN_RESOLUTION_*' constants as a return value.
     * 
     * @return An enum indicating the level of resolution for graphics assets
     *         based on the device's screen resolution.
     */
    public int getScreenResolutionType( )
    {
        return mDeviceResolution;
    }

    /**
     * Sends a GET for the store token to the purchase endpoint through the shared Volley queue and
     * returns at once; results arrive later in the listeners. The response's token field is
     * Base64-decoded and decrypted with JNCryptor, whose password is the SHA-1 hex of
     * google_rsa_key_ plus the lowercased package name. A non-empty result is stored under
     * SETTING_KEY_ANDROID_STORE_KEY and announced as NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED;
     * otherwise the failure notification is posted.
     */
    public static void getAndroidStoreKey()
    {
        String endPoint = bfgReporting.urlForEndpoint("/purchase", "/google/v1/getToken/");
        JsonObjectRequest postRequestObject = new JsonObjectRequest(Request.Method.GET, endPoint, null,
            new Response.Listener<JSONObject>() {

                // Starts as the failure notification and is replaced only after a non-empty token
                // is stored, so a decode error, a missing field or an empty token all post the
                // failure.
                NSNotification result = NSNotification.notificationWithName("NOTIFICATION_IAB_KEY_DECRYPT_FAILED", null);

                @Override
                public void onResponse(JSONObject response) {
                    JNCryptor cryptor = new AES256JNCryptor();
                    cryptor.setPBKDFIterations( 1 );
                    try {
                        byte[] encrypted = Base64.decode(response.getString("token"), Base64.DEFAULT);
                        byte[] plainText = cryptor.decryptData(encrypted, bfgUtils.sha1StringAsHex("google_rsa_key_" + getAppIdentifier().toLowerCase()).toCharArray());
                        final String decryptedToken = new String(plainText);
                        if(!decryptedToken.isEmpty()){
                            bfgSettings.set(SETTING_KEY_ANDROID_STORE_KEY, decryptedToken);
                            result = NSNotification.notificationWithName("NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED", decryptedToken);
                        }
                    } catch ( Exception e ) {
                        bfgLog.e( "bfgUtils", "Error decrypting/setting google key." );
                        e.printStackTrace();
                    }

                    if ( NSNotificationCenter.defaultCenter() != null ) {
                        NSNotificationCenter.defaultCenter().postNotification(result, 0L);
                    }

                    // Checked after either outcome, so a key stored by an earlier run keeps this
                    // log quiet even when this response fails to decrypt.
                    if ( bfgSettings.get( SETTING_KEY_ANDROID_STORE_KEY, null ) == null ) {
                        bfgLog.e( "bfgUtils", "No token detected, contact your producer for token." );
                    }

                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError e) {

                    bfgLog.e( "bfgUtils", "tokenRequestError: " + e.toString() );
                    // Failure is posted only when no key was stored by an earlier run, so
                    // listeners with a cached key do not see it.
                    if ( NSNotificationCenter.defaultCenter() != null && bfgSettings.get( SETTING_KEY_ANDROID_STORE_KEY, null ) == null ) {
                        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_IAB_KEY_DECRYPT_FAILED", null), 0L);
                    }

                }
            });

        bfgVolley.getInstance(bfgManager.getBaseContext()).addToRequestQueue(postRequestObject);
    }

    /**
     * Returns false for the amazon store without asking Google Play Services; otherwise true only
     * when GoogleApiAvailability reports SUCCESS, and no resolution dialog is shown.
     */
    public static boolean checkPlayServices( Activity activity ) {
        boolean rtnVal = true;
        
        String storeName = bfgPurchase.sharedInstance().getAppstoreName();
        
        if ( storeName.equalsIgnoreCase("amazon") ) {
            
            rtnVal = false;
            
        } else {
            
            GoogleApiAvailability api = GoogleApiAvailability.getInstance();
            int resultCode = api.isGooglePlayServicesAvailable(activity);
            if (resultCode == ConnectionResult.SUCCESS) {
                // all good
            } else {
                rtnVal = false;
                bfgLog.e( "bfgUtils", "This device cannot use Google Play Services." );
            }
            
        }
        
        return rtnVal;
    }

    /**
     * Encrypts or decrypts the given slice with PBEWithMD5AndDES, deriving the key from the
     * class's PBE password, salt and iteration count, so setPasteboardItem and getPasteboardItem
     * use the same key. Any failure, including a wrong key on decrypt, is logged and returns null.
     */
    private static byte[] useCipherOnData( final byte[] content, int offset , int length , boolean encrypt )
    {
        int opMode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        byte[] rtnVal = null;

        try
        {
            PBEParameterSpec encryptionKey = new PBEParameterSpec( PBE_SALT , PBE_COUNT );
            PBEKeySpec passKey = new PBEKeySpec( PBE_PASSWORD );
            SecretKeyFactory ps = SecretKeyFactory.getInstance( "PBEWithMD5AndDES" );
            SecretKey decryptionKey = ps.generateSecret( passKey );

            Cipher cipher = Cipher.getInstance( "PBEWithMD5AndDES" );
            cipher.init( opMode , decryptionKey , encryptionKey );

            rtnVal = cipher.doFinal( content , offset , length );
        }
        catch (Exception e)
        {
            bfgLog.debug(TAG, "useCipherOnData: Exception encountered ");
        }

        return rtnVal;
    }

    /**
     * This method saves the supplied byte array to the given file path when
     * external storage is mounted.
     * 
     * @return Always false.
     */
    public static boolean writeDataToExternalFile( byte[] data , String fileLocation )
    {
        // The directory in fileLocation must already exist: FileOutputStream creates the file but
        // not its parents, and it overwrites an existing file.
        boolean rtnVal = false;
        String storageState = Environment.getExternalStorageState();

        if ( Environment.MEDIA_MOUNTED.equals( storageState ) )
        {
            FileOutputStream dataStream = null;
            try
            {
                dataStream = new FileOutputStream( fileLocation );
                dataStream.write( data );
                dataStream.flush();
                dataStream.close();
            }
            catch (Exception e)
            {
                bfgLog.debug( TAG, "Exception encountered writing data to file: " + fileLocation, e );
            }
        }
        else
        {
            bfgLog.debug( TAG , "External storage not available for writing: " + fileLocation );
        }
        return rtnVal;
    }

    /**
     * Returns true if the current date lies between the supplied time stamps.
     * A null dateTimeBefore means no end date.
     * @return True if current date in ms is between the range ( dateTimeAfter, dateTimeBefore ).
     */
    public static boolean isDateEnabled( String dateTimeAfter, String dateTimeBefore )
    {
        // Returns false for a null start. Both timestamps are parsed with
        // standardizedDateFromTimestamp, and both bounds are exclusive, so a moment equal to the
        // start is not enabled. The start must parse, because a null startTime makes after()
        // throw; an end that does not parse likewise makes before() throw.
        boolean rtnVal = false;

        if( dateTimeAfter != null )
        {
            Date currentDate = new Date();
            Date startTime = standardizedDateFromTimestamp( dateTimeAfter );
            Date endTime = DISTANT_FUTURE;

            if( dateTimeBefore != null )
            {
                endTime = standardizedDateFromTimestamp( dateTimeBefore );
            }

            if( currentDate.after( startTime ) && currentDate.before( endTime ) )
            {
                rtnVal = true;
            }
        }

        return rtnVal;
    }
}
