/*
 * Shows the member site in a JavaScript-enabled WebView. When started with the runMasterDownload
 * flag, it downloads master data and then registers store geofences with Play services. onCreate
 * picks the start URL from intent extras and registers this Activity with MyApplication, which
 * RegionNotifier uses to show dialogs. registerGeofences needs location permission and a last
 * known location; it then reads shops from the local database and replaces both the Geofencing
 * list and the Play services registrations with the new set.
 */
package jp.synevia;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;

import java.util.ArrayList;
import java.util.List;

import jp.synevia.db.DatabaseOpenHelper;

/**
 * メイン画面（会員サイトのWebView）
 */
public class MainActivity extends Activity {
    private static final String TAG = MainActivity.class.getSimpleName();

    /** 会員サイトのトップページ */
    private static final String TOP_URL = "https://members.example/myPoint/";

    /** ブランドID（ServerUtilsが送るものと同じ） */
    private static final int BRAND_ID = 20;

    /** Play servicesに登録できるジオフェンスの上限 */
    private static final int MAX_GEOFENCES = 100;

    /** 店舗ジオフェンスの半径（メートル） */
    private static final float GEOFENCE_RADIUS = 100;

    private static final int REQUEST_LOCATION = 1;

    private boolean mLocationRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registered first, so getMainActivity returns this Activity from here on.
        MyApplication.getInstance().setMainActivity(this);

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());

        Intent intent = getIntent();
        // A webUrl extra is used exactly as given; the itemId and coordinateId extras only apply
        // when it is absent.
        String webUrl = intent.getStringExtra("webUrl");
        if (webUrl == null) {
            Uri.Builder builder = Uri.parse(TOP_URL).buildUpon();
            if (intent.getStringExtra("itemId") != null) {
                builder.appendQueryParameter("itemId", intent.getStringExtra("itemId"));
            }
            if (intent.getStringExtra("coordinateId") != null) {
                builder.appendQueryParameter("coordinateId", intent.getStringExtra("coordinateId"));
            }
            // Example: an itemId of 42 on its own gives TOP_URL followed by ?itemId=42.
            webUrl = builder.build().toString();
        }
        webView.loadUrl(webUrl);

        if (intent.getBooleanExtra("runMasterDownload", false)) {
            // registerGeofences is called only from this listener, so opening the screen without
            // the flag leaves earlier geofences unchanged.
            MasterDownloadAsyncTask task = new MasterDownloadAsyncTask(this, findViewById(R.id.progressBar));
            task.setOnDownloadListener(new OnDownloadListener() {
                @Override
                public void onPostDownload() {
                    registerGeofences();
                }
            });
            task.execute();
        }
    }

    /**
     * 現在地から近い店舗のジオフェンスをPlay servicesに登録する
     */
    private void registerGeofences() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "位置情報の権限がないためジオフェンスを登録しません");
            // Permission is requested at most once per Activity instance; without it, this call
            // returns without registering anything.
            if (!mLocationRequested) {
                mLocationRequested = true;
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
            }
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location location = null;
        // Keeps the most recent fix across the enabled providers by comparing getTime; providers
        // with no cached fix are skipped.
        for (String provider : locationManager.getProviders(true)) {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null && (location == null || last.getTime() > location.getTime())) {
                location = last;
            }
        }
        if (location == null) {
            Log.d(TAG, "現在地が取得できないためジオフェンスを登録しません");
            return;
        }

        SQLiteDatabase db = DatabaseOpenHelper.getInstance(this).getWritableDatabase();
        List<Shop> shops = ShopListFactory.get(BRAND_ID, location, db);
        List<Geofence> geofences = new ArrayList<Geofence>();
        // Caps the list at MAX_GEOFENCES in the order ShopListFactory returns: 250 shops register
        // the first 100, 30 register all 30, and 0 leaves the list empty.
        for (Shop shop : shops.subList(0, Math.min(MAX_GEOFENCES, shops.size()))) {
            // The shop ID as request ID lets each transition be traced back to its shop; the 100 m
            // circles fire on both entry and exit and never expire.
            geofences.add(new Geofence.Builder()
                    .setRequestId(String.valueOf(shop.getShopId()))
                    .setCircularRegion(shop.getLatitude(), shop.getLongitude(), GEOFENCE_RADIUS)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .build());
        }
        // Returning here leaves the earlier Geofencing list and the Play services registrations
        // unchanged.
        if (geofences.isEmpty()) {
            Log.d(TAG, "登録する店舗がありません");
            return;
        }
        Geofencing.getInstance().clear();
        Geofencing.getInstance().addAll(geofences);

        GeofencingRequest request = new GeofencingRequest.Builder().addGeofences(geofences).build();
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call,
        // which lets removeGeofences below match the earlier registration. FLAG_MUTABLE lets Play
        // services add the transition details to the intent.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0,
                new Intent(this, GeofenceTransitionsIntentService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        GeofencingClient geofencingClient = LocationServices.getGeofencingClient(getApplicationContext());
        // 前回登録したジオフェンスを外してから登録する（外した店舗の遷移が届かないように）
        geofencingClient.removeGeofences(pendingIntent);
        // Failures are only logged, and the Geofencing list stays updated even when Play services
        // rejects the request.
        geofencingClient.addGeofences(request, pendingIntent)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w(TAG, "ジオフェンスの登録に失敗: " + e);
                    }
                });
    }
}
