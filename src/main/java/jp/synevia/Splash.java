/*
 * Shows the splash layout and, after 750 ms, starts MainActivity and finishes itself. Before that
 * it initialises the push helper, records the app open from the launching intent, and reads url,
 * coordinateId and itemId from a VIEW intent's query string, falling back to a url extra. The
 * forwarded intent carries all launching extras, then webUrl, itemId, coordinateId and
 * runMasterDownload=true. The back key is swallowed, and a SurfaceHolder callback field holds an
 * alternative that plays a raw video resource and forwards the same way when playback completes.
 */
package jp.synevia;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;

import com.nifcloud.mbaas.core.NCMBPush;

/**
 * Splash image display for application.
 *
 */
public class Splash extends Activity {
    private static final String TAG = Splash.class.getSimpleName();

    private String itemId = null;
    private String coordinateId = null;
    private String webUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        NCMBHelper.init(this);
        NCMBPush.trackAppOpened(getIntent());

        Intent i = getIntent();

        Uri resumeUri = null;

        String  action  = i.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {

            // URIを取得する
            resumeUri = i.getData();

            if (resumeUri!=null) {
                // getQueryParameter returns null for a parameter absent from the URI, so any of
                // these fields may stay null.
                webUrl = resumeUri.getQueryParameter("url");
                coordinateId = resumeUri.getQueryParameter("coordinateId");
                itemId = resumeUri.getQueryParameter("itemId");
            }
        }

        // The url extra is read only when no VIEW URI supplied a url.
        if (null == webUrl) {
            webUrl = i.getStringExtra("url");
        }
        setContentView(R.layout.splash_image);

        // Display splash image for 0.75 seconds
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Splash.this, MainActivity.class);
                // Intent From Notification
                intent.putExtras(getIntent());

                // Launching extras were copied first, so these puts overwrite any same-named keys
                // with the values read in onCreate.
                intent.putExtra("webUrl", webUrl);
                intent.putExtra("itemId", itemId);
                intent.putExtra("coordinateId", coordinateId);
                intent.putExtra("runMasterDownload", true);
                Bundle extras = intent.getExtras();
                try {
                    // A null bundle, or a null value such as an unset webUrl, makes this logging
                    // throw NullPointerException, which is caught so the activity still starts.
                    for (String key : extras.keySet()) {
                        Object obj = extras.get(key);
                        String str = String.format("postDelayed run intent %s %s (%s)", key, obj.toString(), obj.getClass().getName());
                        Log.d(TAG, str);
                    }
                } catch (NullPointerException e) {
                    Log.d(TAG, "postDelayed run intent no data");
                }
                startActivity(intent);
                // finish removes the splash from the back stack, so Back from MainActivity does
                // not return here.
                finish();
            }
        }, 750);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key keeps the user on the splash until the timer fires; other keys
        // fall through to default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // off back key action for stay splash
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private final SurfaceHolder.Callback splashViewCallback
            = new SurfaceHolder.Callback() {
        private MediaPlayer mp;

        @Override
        public void surfaceCreated(SurfaceHolder holder) {

            // An android.resource URI lets MediaPlayer read the raw video straight from the app
            // package.
            Uri uri = Uri.parse("android.resource://"
                    + getPackageName() + "/" + R.raw.splash_animation);


            try {
                mp = new MediaPlayer();
                mp.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                mp.setDataSource(Splash.this,uri);
                mp.setDisplay(holder);
                // prepare blocks until the player is ready; if any step throws, the error is only
                // printed and the completion listener is never installed.
                mp.prepare();
                mp.start();
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // 動画が終わったのでメイン画面に遷移する
                        Intent intent = new Intent(Splash.this, MainActivity.class);
                        // Intent From Notification
                        intent.putExtras(getIntent());

                        intent.putExtra("webUrl", webUrl);
                        intent.putExtra("itemId", itemId);
                        intent.putExtra("coordinateId", coordinateId);
                        intent.putExtra("runMasterDownload", true);
                        startActivity(intent);
                        finish();
                    }

                });


            }catch ( Exception e ) {
                e.printStackTrace();
            }

        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format,
                                   int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Releasing here frees the player's native resources when the surface goes away;
            // clearing mp makes a second destroy do nothing.
            if ( null != mp ) {
                mp.release();
                mp = null;
            }
        }
    };



}
