// Stand-in for Zendesk's Belvedere file picker helper (not served by a registry): turns the content
// a picker activity returned (its data URI, or each URI of its clip data) into files in the app's
// cache, and hands them to the callback.
package com.zendesk.belvedere;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Belvedere {
    private final Context context;

    public Belvedere(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * requestCode is ignored here, so any RESULT_OK result with data is read as picked files,
     * whereas the Zendesk library matches the code against its own gallery and camera requests;
     * and this stub calls the callback before returning, not later from a background task.
     */
    public void getFilesFromActivityOnResult(int requestCode, int resultCode, Intent data,
                                             BelvedereCallback<List<BelvedereResult>> callback) {
        List<BelvedereResult> results = new ArrayList<BelvedereResult>();
        if (resultCode == Activity.RESULT_OK && data != null) {
            List<Uri> uris = new ArrayList<Uri>();
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            for (Uri uri : uris) {
                File file = uri != null ? toFile(uri) : null;
                if (file != null) {
                    results.add(new BelvedereResult(file));
                }
            }
        }
        callback.success(results);
    }

    private File toFile(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        File dir = new File(context.getCacheDir(), "belvedere");
        File file = new File(dir, uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "attachment");
        try {
            dir.mkdirs();
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            return file;
        } catch (IOException e) {
            return null;
        }
    }
}
