/*
 * Handles geofence transition intents on the IntentService worker thread: an enter may notify the
 * user about each entered shop and then starts beacon monitoring, and an exit updates stored state
 * and may stop it. For each entered shop it loads the shop's action and checks that any linked
 * news or event is current. It also checks that enough seconds have passed since the last
 * notification. It then notifies by dialog or status bar, records the history, and posts that
 * entry plus every unsent history row to a web API. A failed post adds the entry to the pending
 * table and a successful post empties that table, so pending rows are resent on the next
 * notification.
 */
package jp.synevia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import java.util.Date;
import java.util.List;

import jp.synevia.db.DatabaseOpenHelper;
import jp.synevia.db.dao.BeaconNotificationHisDao;
import jp.synevia.db.dao.BeaconNotificationHisTransFilDao;
import jp.synevia.db.dao.EventDao;
import jp.synevia.db.dao.NewsDao;
import jp.synevia.db.dao.ShopActionDao;
import jp.synevia.db.dao.ShopDao;
import jp.synevia.db.entity.BeaconNotificationHisEntity;
import jp.synevia.db.entity.BeaconNotificationHisTransFilEntity;
import jp.synevia.db.entity.EventEntity;
import jp.synevia.db.entity.NewsEntity;
import jp.synevia.db.entity.ShopActionEntity;
import jp.synevia.db.entity.ShopEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ged-Fenceの通知を受け取るサービス
 * activityの状態とgeofenceのエリア内に入った/出たという状態を元にBeacon通知処理を開始する or 終了する
 */
public class GeofenceTransitionsIntentService extends IntentService
{
    private static final String TAG = GeofenceTransitionsIntentService.class.getSimpleName();

    // 通知履歴送信APIのトークン
    private static final String TOKEN = "YOUR_API_TOKEN";

    /**
     * Set in onHandleIntent before any shop is processed; the database helpers and the HTTP
     * callback read it later.
     */
    private Context context;


    public GeofenceTransitionsIntentService()
    {
        super("GeofenceTransitionsIntentService");
        Log.d(TAG, "Created");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The location library fills this event from the intent; errors and the transition type
        // are read from it below.
        GeofencingEvent geofenceEvent = GeofencingEvent.fromIntent(intent);

        Log.d(TAG, "catch a intent");

        if (geofenceEvent.hasError()) {
            String errorStr = getErrorString(geofenceEvent.getErrorCode());
            Log.e(TAG, errorStr);

            // ジオフェンスが利用できず、アプリが動いていない場合は
            // Beacon検知を停止する
            if (geofenceEvent.getErrorCode() == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE
                    && MyApplication.getInstance().getApplicationState() == ApplicationState.NO_ACTIVITY) {
                Log.d(TAG, "ビーコン検知を停止する");
                BeaconController.stopMonitoring();
            }
            return;
        }

        context = getApplicationContext();

        int transition = geofenceEvent.getGeofenceTransition();

        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            // 店舗に入った場合
            // 店舗のGeofencingからそのshopを探して通知
            for (Geofence geofence : geofenceEvent.getTriggeringGeofences()) {
                // Request ids must be decimal shop ids here; the shop is processed before its
                // state is set to ENTER, and a non-numeric id throws out of the loop before any
                // state is stored.
                onGeofenceShopEnter(Integer.parseInt(geofence.getRequestId()));
                Geofencing.getInstance().setState(geofence.getRequestId(), GeofenceModel.State.ENTER); // stateを更新
            }
            // Beacon検知を開始する
            Log.d(TAG, "ビーコン検知を開始する");
            // Runs once after all entered geofences are handled, even if no notification was
            // shown.
            BeaconController.startMonitoring();

        } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            // 店舗から出た場合
            Log.d(TAG, "ApplicationState: " + MyApplication.getInstance().getApplicationState().toString());
            for (Geofence geofence : geofenceEvent.getTriggeringGeofences()) {
                Log.d(TAG, String.format("ショップID: %s のGeofenceから退場", geofence.getRequestId()));
                // The EXIT state is stored first so that isEntering below already sees this
                // geofence as left.
                Geofencing.getInstance().setState(geofence.getRequestId(), GeofenceModel.State.EXIT); // stateを更新
                // アプリが動いていない状態で、全部のshopから出た場合はBeacon停止する
                if (MyApplication.getInstance().getApplicationState() == ApplicationState.NO_ACTIVITY
                        && !Geofencing.getInstance().isEntering()) {
                    Log.d(TAG, "ビーコン検知を停止する");
                    BeaconController.stopMonitoring();
                }
            }
        } else {
            Log.d(TAG, "ジオフェンスタイプは侵入、退出ではありません");
        }
    }

    /**
     * 店舗ジオフェンスに入った時の処理
     *
     * @param shopId
     */
    private void onGeofenceShopEnter(int shopId)
    {
        // One catch covers every step, so any failure ends this shop's processing and is only
        // logged; for example, a missing shop row throws NullPointerException at the Shop
        // constructor.
        try {
            SQLiteDatabase db = DatabaseOpenHelper.getInstance(context).getWritableDatabase();

            ShopEntity shopEntity = new ShopDao(db).findByShopId(shopId);

            Shop shop = new Shop (
                    shopEntity.getShopId(),
                    shopEntity.getBrandIds(),
                    shopEntity.getLatitude(),
                    shopEntity.getLongitude()
            );

            ShopActionDao shopActionDao = new ShopActionDao(db);
            BeaconNotificationHisDao beaconNotificationHisDao = new BeaconNotificationHisDao(db);
            BeaconNotificationHisTransFilDao beaconNotificationHisTransFilDao = new BeaconNotificationHisTransFilDao(db);
            NewsDao newsDao = new NewsDao(db);
            EventDao eventDao = new EventDao(db);

            // ショップ別アクション定義からのデータ取得
            if (shopActionDao.findByShopId(shop.getShopId()) != null) {
                Log.d(TAG, "ジオフェンスに反応したShopId: " + shop.getShopId());
            }
            ShopActionEntity shopAction = shopActionDao.findByShopId(shop.getShopId());
            if (shopAction == null) {
                Log.d(TAG, "shopActionデータが存在しない: " + shop.getShopId());
                return;
            }

            // shopActionのcontrol_idの値が1(通常おしらせ)の場合は、おしらせ存在チェック
            if (shopAction.getControlId() == 1) {
                NewsEntity news = newsDao.findByNewsId(shopAction.getActionId());
                if (news == null) {
                    Log.d(TAG, "newsデータが存在しない: " + shopAction.getActionId());
                    return;
                }
                if (!CommonUtilities.checkNewsInPeriod(news)) {
                    Log.d(TAG, "お知らせの掲載期間外です");
                    return;
                }
            }
            // shopActionのcontrol_idの値が2(今日のイベント)の場合は、イベント存在チェック
            else if (shopAction.getControlId() == 2) {
                EventEntity event = eventDao.findByEventId(shopAction.getActionId());
                if (event == null) {
                    Log.d(TAG, "eventデータが存在しない: " + shopAction.getActionId());
                    return;
                }
                if (!CommonUtilities.checkEventAvailable(event)) {
                    return;
                }
            }

            // The latest history row for this shop sets the throttle: controlVal is a minimum gap
            // in seconds between two notifications for the same shop.
            if (!canNotification(beaconNotificationHisDao.findByShopIdOfLatestUpdate(shopAction.getShopId()), shopAction.getControlVal())) {
                // 前回通知日時から指定時間経過していない場合は通知しない
                Log.d(TAG, "前回通知日時から指定時間経過していない: " + shopAction.getControlVal());
                return;
            }

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

            // 通知の実行
            RegionNotifier regionNotifier = new RegionNotifier(context);
            // The beacon slot is null because the trigger is a geofence, not a beacon.
            RegionNotificationContent regionNotificationContent = new RegionNotificationContent(
                    shop.getShopId(),
                    null,
                    CommonUtilities.getLoginMemberId(preferences),
                    shopAction.getActionId(),
                    shopAction.getControlId(),
                    shop.getLatitude(),
                    shop.getLongitude()
            );
            // A foreground app gets an in-app dialog; otherwise a status bar notification is
            // posted.
            if (CommonUtilities.isForeground(context.getApplicationContext()))
            {
                Log.d(TAG, "イベント/お知らせをダイアログで通知する: " + shopAction.getActionId());
                regionNotifier.dialog(regionNotificationContent);
            }
            else
            {
                Log.d(TAG, "イベント/お知らせをステータス通知する: " + shopAction.getActionId());
                regionNotifier.statusBar(regionNotificationContent);
            }

            // Beacon通知履歴登録
            BeaconNotificationHisEntity beaconNotificationHis = new BeaconNotificationHisEntity();
            beaconNotificationHis.setShopId(regionNotificationContent.getShopId());
            beaconNotificationHis.setControlId(regionNotificationContent.getControlId());
            beaconNotificationHis.setActionId(regionNotificationContent.getActionId());
            beaconNotificationHis.setMemberId(regionNotificationContent.getMemberId());
            beaconNotificationHis.setNotificationDatetime(new Date());
            // The history row is written before the API call, so the throttle check counts this
            // notification whether or not the post succeeds.
            beaconNotificationHisDao.insert(beaconNotificationHis);

            // トランザクションファイル未送信の通知履歴を取得
            List<BeaconNotificationHisTransFilEntity> beaconTransFilEntities = beaconNotificationHisTransFilDao.findAll();

            // 送信Beacon通知履歴json作成
            JSONArray updateBeaconNotifHisList = new JSONArray();
            // The current notification goes first in the array, followed by every pending row.
            updateBeaconNotifHisList.put(createNotificationHisJsonObject(regionNotificationContent));
            for (BeaconNotificationHisTransFilEntity beaconNotificationHisTransFil : beaconTransFilEntities) {
                updateBeaconNotifHisList.put(createNotificationHisJsonObject(beaconNotificationHisTransFil));
            }
            Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.scheme("https");
            uriBuilder.authority("api-host.example");
            uriBuilder.path("/myPoint/coupon/updateBeaconNotifHisList");
            uriBuilder.appendQueryParameter("t", TOKEN);
            uriBuilder.appendQueryParameter("json", Uri.encode(updateBeaconNotifHisList.toString()));
            // The URL is decoded before being passed on, so the JSON text appears unescaped in the
            // string handed to the task.
            String url = Uri.decode(uriBuilder.build().toString());

            HttpAsyncTask updateBeaconNotifHisListApi = new HttpAsyncTask() {
                @Override
                protected void onPostExecute(String result) {
                    Log.d(TAG, "onPostExecute");
                    try {
                        if (result == null) {
                            // 取得に失敗した場合
                            Log.d(TAG, "通知履歴の送信失敗");

                            // Only the current notification is added to the pending table; rows
                            // that were already pending stay there and are sent again next time.
                            registerNotificationHisTransFil(regionNotificationContent);

                        } else {
                            // 送信が成功した場合
                            Log.d(TAG, "通知履歴の送信成功");

                            // トランザクション送信ファイルの全件削除を行う
                            SQLiteDatabase db = DatabaseOpenHelper.getInstance(context).getWritableDatabase();
                            BeaconNotificationHisTransFilDao beaconNotificationHisTransFilDao = new BeaconNotificationHisTransFilDao(db);
                            // Empties the whole pending table, since every row read above was
                            // included in this request.
                            beaconNotificationHisTransFilDao.deleteAll();
                        }
                    } catch (Exception e) {
                        Log.w(TAG, e.toString());
                        e.printStackTrace();
                    }
                }
            };

            Log.d(TAG, "通知履歴を送信する");
            // The post runs asynchronously; this method returns without waiting, and the result is
            // handled in onPostExecute above.
            updateBeaconNotifHisListApi.execute(url);

        } catch (Exception e) {
            Log.d(TAG, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * 一定時間経過したか？
     * 
     * @param beaconNotificationHis
     * @param controlVal
     *
     * @return true : 一定時間経過した
     */
    private boolean canNotification(BeaconNotificationHisEntity beaconNotificationHis, int controlVal){

        // No earlier notification, or one without a timestamp, always allows a new one.
        if (beaconNotificationHis == null || beaconNotificationHis.getNotificationDatetime() == null) {
            return true;
        }

        Date now = new Date();

        long denominator = 1000; // 秒
        // Milliseconds are turned into whole seconds by integer division; for example, a gap of
        // 90500 ms gives 90 seconds, and with controlVal 60 the check returns true.
        long seconds = (now.getTime() - beaconNotificationHis.getNotificationDatetime().getTime()) / denominator;

        return seconds >= controlVal;
    }

    /**
     * 通知履歴のjsonを作成
     *
     * @param regionNotificationContent
     *
     * @return
     */
    private JSONObject createNotificationHisJsonObject(RegionNotificationContent regionNotificationContent){
        JSONObject beaconNotificationHis = new JSONObject();
        try {
            beaconNotificationHis.put("t", TOKEN);
            // Geofence notifications carry no beacon, so beaconId is always an empty string.
            beaconNotificationHis.put("beaconId", "");
            beaconNotificationHis.put("shopId", regionNotificationContent.getShopId());
            // Numeric ids are sent as strings, matching the format of the pending-row objects
            // built below.
            beaconNotificationHis.put("controlId", Integer.toString(regionNotificationContent.getControlId()));
            beaconNotificationHis.put("actionId", Integer.toString(regionNotificationContent.getActionId()));
            beaconNotificationHis.put("memberId", Integer.toString(regionNotificationContent.getMemberId()));
            return beaconNotificationHis;
        } catch (JSONException e) {
            // Wrapped as unchecked, so a JSON error reaches the catch in onGeofenceShopEnter and
            // stops that shop's processing.
            throw new RuntimeException(e);
        }
    }

    /**
     * 通知履歴のjsonを作成
     *
     * @param beaconNotificationHisTransFil
     *
     * @return
     */
    private JSONObject createNotificationHisJsonObject(BeaconNotificationHisTransFilEntity beaconNotificationHisTransFil){
        JSONObject beaconNotificationHis = new JSONObject();
        try {
            beaconNotificationHis.put("t", TOKEN);
            // A null beacon or shop id is sent as an empty string so every object has the same
            // keys.
            if ( beaconNotificationHisTransFil.getBeaconId() != null ) {
                beaconNotificationHis.put("beaconId", beaconNotificationHisTransFil.getBeaconId());
            } else {
                beaconNotificationHis.put("beaconId", "");
            }
            if ( beaconNotificationHisTransFil.getShopId() != null ) {
                beaconNotificationHis.put("shopId", beaconNotificationHisTransFil.getShopId());
            } else {
                beaconNotificationHis.put("shopId", "");
            }
            beaconNotificationHis.put("controlId", Integer.toString(beaconNotificationHisTransFil.getControlId()));
            beaconNotificationHis.put("actionId", Integer.toString(beaconNotificationHisTransFil.getActionId()));
            beaconNotificationHis.put("memberId", Integer.toString(beaconNotificationHisTransFil.getMemberId()));
            return beaconNotificationHis;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 通知履歴をトランザクションファイル登録
     *
     */
    private void registerNotificationHisTransFil(RegionNotificationContent regionNotificationContent) {

        // Beacon通知履歴のトランザクションファイル登録
        BeaconNotificationHisTransFilEntity beaconNotificationHisTransFil = new BeaconNotificationHisTransFilEntity();
        beaconNotificationHisTransFil.setShopId(regionNotificationContent.getShopId());
        beaconNotificationHisTransFil.setControlId(regionNotificationContent.getControlId());
        beaconNotificationHisTransFil.setActionId(regionNotificationContent.getActionId());
        beaconNotificationHisTransFil.setMemberId(regionNotificationContent.getMemberId());
        // The row is stamped with the time of the failed post, not the time the notification was
        // shown.
        beaconNotificationHisTransFil.setUpdateDatetime(new Date());

        SQLiteDatabase db = DatabaseOpenHelper.getInstance(context).getWritableDatabase();
        BeaconNotificationHisTransFilDao beaconNotificationHisTransFilDao = new BeaconNotificationHisTransFilDao(db);
        beaconNotificationHisTransFilDao.insert(beaconNotificationHisTransFil);
    }

    /**
     * エラーコードに合わせた説明文を分かりやすく返す
     *
     * @param errorCode
     *
     * @return
     */
    private String getErrorString(int errorCode)
    {
        // Maps status codes to log messages only; the caller decides what to do by the raw code.
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return "ジオフェンスが有効でありません。";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return "ジオフェンスが100個を越えて登録されています。";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "Pending Intentが5つを越えて登録されています。";
            default:
                return "ジオフェンスコードにない不明なエラーです。";
        }
    }
}
