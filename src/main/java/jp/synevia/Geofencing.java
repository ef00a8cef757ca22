/*
 * Keeps an in-memory map from geofence request id to GeofenceModel and mirrors each entry into a
 * private SharedPreferences file as a Base64 string under the same key. The single instance is
 * built when the class loads: it reads the saved file back into the map, so states survive process
 * restarts. add and setState change the map and then write the changed model. isEntering reports
 * whether any stored geofence is currently in the ENTER state.
 */
package jp.synevia;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.location.Geofence;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Geofenceのステータスを保持するクラス
 * Geofenceの出入り状態によって処理を変更するために利用する
 */
public class Geofencing
{
    private static final String TAG = Geofencing.class.getSimpleName();

    public static final String SHARED_PREFERENCES_NAME = "geofencing";

    private HashMap<String, GeofenceModel> geofences = new HashMap<String, GeofenceModel>();
    private SharedPreferences              prefs;

    /**
     * Created eagerly, so MyApplication must already have an instance when this class is first
     * used.
     */
    private static final Geofencing instance = new Geofencing();

    /**
     * privateコンストラクタ（シングルトンパターン）
     * 保存されている値を読み込む
     */
    private Geofencing()
    {
        prefs = MyApplication.getInstance().getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);

        // Load errors are only printed, so a bad entry leaves the map with whatever loaded before
        // it.
        try {
            loadAll();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * インスタンス取得
     *
     * @return private static final instance
     */
    public static Geofencing getInstance()
    {
        return instance;
    }

    /**
     * 指定したリクエストIDのGeofenceModelを追加、保存する
     *
     * @param requestId
     */
    public void add(String requestId)
    {
        GeofenceModel geofence = new GeofenceModel(requestId);
        // Adding an id that already exists replaces its model, which resets its state to EXIT.
        geofences.put(requestId, geofence);
        try {
            save(geofence);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void add(Geofence geofence)
    {
        add(geofence.getRequestId());
    }

    /**
     * Geofenceのリストを渡して、一括追加
     *
     * @param geofences
     */
    public void addAll(List<Geofence> geofences)
    {
        for (Geofence g : geofences) {
            add(g);
        }
    }

    /**
     * GeofenceModelの全削除を行う
     */
    public void clear()
    {
        geofences.clear();
        // commit writes synchronously, so the file is empty when this returns.
        prefs.edit().clear().commit(); // 全削除
    }

    /**
     * リクエストIDに対してGeofenceModelの状態を更新
     *
     * @param requestId
     * @param state
     */
    public void setState(String requestId, GeofenceModel.State state)
    {
        // The id must already have been added; the changed model is saved right after the change.
        geofences.get(requestId).setState(state);
        try {
            save(geofences.get(requestId));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 一つでも範囲内ステータスのマーカーがある場合は、正しい
     *
     * @return
     */
    public boolean isEntering()
    {
        // Returns at the first ENTER found; an empty map gives false.
        for (GeofenceModel geofence : geofences.values()) {
            if (geofence.getState() == GeofenceModel.State.ENTER) {
                Log.d(TAG, String.format("isEntering: ショップID: %s, %s", geofence.getRequestId(), geofence.getState()));
                return true;
            }
        }

        return false;
    }

    /**
     * 引数で渡されたGeofenceModelオブジェクトをSharedPreferencesに保存する
     *
     * @param geofence
     */
    private void save(GeofenceModel geofence) throws IOException
    {
        SharedPreferences.Editor editor = prefs.edit();
        String base64Str = geofence.serialize();
        // The request id is the preference key, so saving the same geofence again overwrites its
        // previous string.
        editor.putString(geofence.getRequestId(), base64Str);

        editor.commit();
    }

    /**
     * SharedPreferencesからGeofencingモデルを読み取り
     *
     * @throws IOException,ClassNotFoundException
     */
    private void loadAll() throws IOException, ClassNotFoundException
    {
        Map<String, ?> allKeyValues = prefs.getAll();
        // Every value in this preferences file is treated as a serialized GeofenceModel; the first
        // one that fails to decode throws and stops the loop.
        for (Object value : allKeyValues.values()) {
            GeofenceModel m = GeofenceModel.deserialize(value.toString());
            geofences.put(m.getRequestId(), m);
        }
    }
}
