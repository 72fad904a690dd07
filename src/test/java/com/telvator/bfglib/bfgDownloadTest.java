/*
 * Checks a content download end to end. It fakes a connected Wi-Fi network, points data_url at
 * start.server and records the file's status each time the status-change callback fires.
 * Robolectric only queues started services, so the test takes the queued bfgDownloadService
 * intent, builds the service and runs its start command. A second run over a 10-byte partial file
 * then checks the resume request and the final file length.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telvator.kanji.KanjiStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

/** Game content downloads on Wi-Fi through bfgDownloadService, with status callbacks and resume. */
@RunWith(RobolectricTestRunner.class)
public class bfgDownloadTest {
    /**
     * Stays null if launch throws, which is why tearDown checks it.
     */
    private KanjiStart start;

    @After
    public void tearDown() throws Exception {
        if (start != null) {
            start.close();
        }
    }

    private static Intent downloadStarted() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Each getNextStartedService call removes an intent from the queue, so earlier unrelated
        // service starts are consumed until the download service's intent turns up.
        while (started.getComponent() == null || !bfgDownloadService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        return started;
    }

    @Test
    public void aDownloadOnWifiStreamsTheFileReportsItsStatusAndResumesWithARange() throws Exception {
        start = KanjiStart.launch();
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Requests go to this base with the package inserted before the file name. With the base
        // server.url()+"/scenario/images", level2.png is fetched from
        // "/scenario/images/com.telvator.bfglib/level2.png".
        bfgSettings.set("data_url", start.server.url() + "/scenario/images");
        final List<Integer> statuses = Collections.synchronizedList(new ArrayList<Integer>());
        bfgDownload.setDownloadStatusChangeCallback(new Runnable() {
            public void run() {
                // The status is read inside the callback, so the list holds the status as it was
                // at each change.
                statuses.add(bfgDownload.getDownloadStatus("level2.png"));
            }
        });

        File local = new File(app.getFilesDir(), "level2.png");
        assertTrue(bfgDownload.beginDownload("level2.png", local.getPath(), false));
        Robolectric.buildService(bfgDownloadService.class, downloadStarted()).create().startCommand(0, 1);
        assertTrue(start.await(() -> statuses.contains(bfgDownload.DOWNLOAD_STATUS_COMPLETED_SUCCESS)));
        // The first request is kept so its headers can be checked after the resume has added a
        // second one.
        StandInServer.Request get = start.server.requests("/scenario/images/com.telvator.bfglib/level2.png").get(0);
        long whole = local.length();
        assertTrue(whole > 0);

        // Resuming a partial file asks for the rest only.
        FileOutputStream partial = new FileOutputStream(local);
        // The partial file is 10 bytes long, so the expected resume offset is 10 and the Range
        // header reads "bytes=10-".
        partial.write(new byte[10]);
        partial.close();
        // Cleared so the first run's success status can't satisfy the second await.
        statuses.clear();
        assertTrue(bfgDownload.beginDownload("level2.png", local.getPath(), true));
        // A fresh service is built for the second intent, with start id 2.
        Robolectric.buildService(bfgDownloadService.class, downloadStarted()).create().startCommand(0, 2);
        assertTrue(start.await(() -> statuses.contains(bfgDownload.DOWNLOAD_STATUS_COMPLETED_SUCCESS)));
        // Index 1 is the second request under the package path, which is the resumed one.
        assertEquals("bytes=10-", start.server.requests("/scenario/images/com.telvator.bfglib/").get(1).headers.get("Range").get(0));
        // The first, non-resuming download sent no Range header.
        assertTrue(get.headers.get("Range") == null);
        // The stand-in answers the whole file (200), which replaces the partial file instead of being appended.
        assertEquals(whole, local.length());
    }
}
