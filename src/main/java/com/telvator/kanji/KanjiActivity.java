package com.telvator.kanji;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgManager;

/**
 * The game's launcher activity: a RelativeLayout holding the engine's GL view, the SDK and the
 * engine's Java side started in onCreate, and the lifecycle handed on to them.
 */
public class KanjiActivity extends bfgActivity {

    static {
        System.loadLibrary("kanji");
    }

    private KanjiGLSurfaceView surfaceView;

    public KanjiGLSurfaceView getSurfaceView() {
        return surfaceView;
    }

    /**
     * Called by MgAndroidTools from the engine's thread.
     */
    public void shutdownApp() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }});
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // MgReporting reads its key from game.properties.
        KanjiProperies.initializeWithAssets(getAssets());

        // MgAndroidTools adds its spinner to the view's RelativeLayout parent.
        surfaceView = new KanjiGLSurfaceView(this);
        RelativeLayout layout = new RelativeLayout(this);
        layout.addView(surfaceView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        setContentView(layout);

        // The SDK first: it creates the notification center, the settings and the purchase
        // service the wrappers use. All before the first onResume, which sends the cold start.
        bfgManager.initializeWithActivity(this, savedInstanceState);
        BfgLibWrapper.initializeWithActivity(this, savedInstanceState);
        MgAndroidTools.initializeWithActivity(this, savedInstanceState);
        MgReporting.initializeWithActivity(this, savedInstanceState);
        AmazonLibWrapper.initializeWithActivity(this, savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        BfgLibWrapper.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BfgLibWrapper.resume();
        MgReporting.resume();
        AmazonLibWrapper.onResume();
        surfaceView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BfgLibWrapper.pause();
        MgReporting.pause();
        AmazonLibWrapper.onPause();
        surfaceView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BfgLibWrapper.destroy();
        MgAndroidTools.destroy();
        MgReporting.destroy();
        AmazonLibWrapper.destroy();
        BfgStringsWrapper.destroy();
        KanjiProperies.destroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!BfgLibWrapper.handleResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
