/*
 * Runs file downloads requested through start intents, one at a time, on one background
 * HandlerThread. onStartCommand posts each intent with its start id to DownloadHandler. Its
 * handleMessage reads the url, filename, component and resume extras, runs downloadFile, then
 * calls stopSelf with that id. downloadFile records progress in bfgDownloadDb, checks it for a
 * stop request after every chunk, and broadcasts a NOTIFY intent after each chunk and once at the
 * end. The status values it writes are 0 while running, 1 on success, 2 on failure and 3 when
 * stopped.
 */
package com.telvator.bfglib;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class bfgDownloadService extends Service {
	
	private final class DownloadHandler extends Handler {
        public DownloadHandler(Looper looper) {
            super(looper);
        }
		
		public void downloadFile(String url, String filename, boolean resume, String id){
			
			boolean fileDownloadSuccessful = false;
			boolean isStopping = false;
			
			// Registers the download and marks it running (0) before any network work, so the row
			// exists even if the request throws at once.
			mDownloadDb.insertDownload(url, filename, id);
			mDownloadDb.setDownloadStatus(url, 0);
			
			try {
				
				File outputFile = new File(filename);
				byte ioBuffer[] = new byte[128 * 1024];
				
				bfgLog.v("bfgDownloadService", "begin downloading " + url + " to " + filename + ", resume: " + resume);
				
				// initialize actual connection
				
				BasicHttpParams params = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(params, 3000);
				HttpConnectionParams.setSoTimeout(params, 5000);
				
				HttpClient httpClient = new DefaultHttpClient(params);
				HttpGet httpRequest = new HttpGet(new URI(url));
				
				// restart or resume download
		    	
				if (!resume){
					
					// create a new destination file
					// when session is not a resume
					
					outputFile.delete();
				} else {
					
					// add Range header for resume
					// when session is a resume
					
					if (outputFile.exists()){
						long fileSize = outputFile.length();
						// Asks the server only for the rest of the file, so a 1000-byte partial
						// file gives "bytes=1000-". If the file is absent, no header is sent and
						// the download starts from zero.
						httpRequest.addHeader("Range", "bytes=" + fileSize + "-");
						bfgLog.v("bfgDownloadService", "resume downloading " + url + " at position " + fileSize);
						mDownloadDb.setDownloadSize(url, (int)outputFile.length());
					}
				}
				
				BufferedInputStream input = null;
				FileOutputStream output = null;
				try {
				HttpResponse response = httpClient.execute(httpRequest);
				int statusCode = response.getStatusLine().getStatusCode();
				boolean statusOk = statusCode >= HttpStatus.SC_OK && statusCode <= 299;
				input = new BufferedInputStream(response.getEntity().getContent());
				// Appends for any status other than 200. A 206 reply to the Range request
				// continues the partial file, while a plain 200 means the whole body is coming, so
				// the file is overwritten.
				output = new FileOutputStream(outputFile, statusCode != HttpStatus.SC_OK);
				
				int bytesRead;
				
				for (;;) {
					// A non-2xx status reads nothing and yields -1, so the loop ends at once
					// without writing the error body.
					bytesRead = statusOk ? input.read(ioBuffer) : -1;
					if (bytesRead > 0) {
						output.write(ioBuffer, 0, bytesRead);
						
						// The stop flag is read from the database after every chunk of up to 128
						// KiB, so a stop set there takes effect only once the next chunk arrives.
						isStopping = (mDownloadDb.getDownloadStopRequest(url) != 0);
						mDownloadDb.setDownloadSize(url, (int) outputFile.length());
						
						sendBroadcast(new Intent("com.telvator.bfglib.bfgDownloadService.NOTIFY"));
						
						if (isStopping){
							bfgLog.v("bfgDownloadService", "stop requested for " + url);
						}
						
					}
					
					if (bytesRead <= 0 || isStopping){
						break;
					}
				}
				
				if (isStopping && bytesRead > 0){
					// Aborting cuts off the unfinished transfer instead of leaving it open.
					httpRequest.abort();
				} else {
					// 416 counts as success. When resuming a file that is already complete, the
					// Range starts past the end and the server answers 416.
					if ((statusCode >= HttpStatus.SC_OK && statusCode <= 299) || statusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE){
						fileDownloadSuccessful = true;
						bfgLog.v("bfgDownloadService", "successfully downloaded " + url);
					} else if (!isStopping){
						bfgLog.v("bfgDownloadService", "error downloading " + url + ", status code: " + statusCode);
					} else {
						httpRequest.abort();
					}
				}
				
				} finally {
					try {
						if (output != null) output.close();
						if (input != null) input.close();
					} finally {
						// The nested finally shuts the connection manager down even if closing a
						// stream throws.
						httpClient.getConnectionManager().shutdown();
					}
				}
				
			} catch (Exception ex) {
				// Reached on timeouts, bad URIs and I/O errors. The status is still written below,
				// as 2 unless a stop was seen.
				if (isStopping){
					bfgLog.v("bfgDownloadService", "download stopped for " + url);
				} else {
					bfgLog.v("bfgDownloadService", "error dowloading " + url + ": " + ex.toString());
				}			
			}
			
			if (isStopping){
				// Clears the stop request so a later download of the same URL is not stopped at
				// its first chunk.
				mDownloadDb.setDownloadStopRequest(url, 0);
				mDownloadDb.setDownloadStatus(url, 3);
			} else {
				mDownloadDb.setDownloadStatus(url, fileDownloadSuccessful ? 1 : 2);
			}
			
			sendBroadcast(new Intent("com.telvator.bfglib.bfgDownloadService.NOTIFY"));
			
		}

		@Override
		public void handleMessage(Message msg) {
			Intent intent = (Intent)msg.obj;
			Bundle extras = intent.getExtras();
			
			if (extras != null) {
				String url = extras.getString("url");
				String filename = extras.getString("filename");
				String id = extras.getString("component");
				String resume = extras.getString("resume");
				
				if (url != null && filename != null && id != null){
					downloadFile(url, filename, (resume != null && resume.equals("yes")), id);
				}
			}
			
			// stopSelf with this start id stops the service only when no newer start has arrived,
			// so downloads still queued keep it alive.
			stopSelf(msg.arg1);
		}
    }
	
	private bfgDownloadDb mDownloadDb = null;
	private DownloadHandler mDownloadHandler = null;

	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public void onCreate() {
		bfgLog.v("bfgDownloadService", "service created");
		
		mDownloadDb = new bfgDownloadDb(this);
		mDownloadDb.open();
		
		// A single thread means downloads run one after another in arrival order.
		HandlerThread thread = new HandlerThread("bfgDownloadService");
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
        mDownloadHandler = new DownloadHandler(thread.getLooper());
		
	}
	
	public void onDestroy() {
		// Quitting the looper drops messages still queued.
		mDownloadHandler.getLooper().quit();
		mDownloadDb.close();
		
		mDownloadDb = null;
		
		bfgLog.v("bfgDownloadService", "service destroyed");
	}
	
	public int onStartCommand(Intent intent, int flags, int startID) {
		
		if (intent != null){
			Message msg = mDownloadHandler.obtainMessage();
			msg.arg1 = startID;
			msg.obj = intent;
			mDownloadHandler.sendMessage(msg);
		}

		// START_STICKY lets the system restart the service after it is killed, and that restart
		// may deliver a null intent, hence the null check above.
		return Service.START_STICKY;
	}
	
}
