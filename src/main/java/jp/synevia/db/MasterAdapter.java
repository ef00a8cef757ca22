/*
 * Writes downloaded master JSON into the local database. save walks KEYS and a DAO array in step,
 * replacing each row inside one transaction and calling the listener after every table. toValues
 * turns each JSON row into column values.
 */
package jp.synevia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Iterator;
import java.util.Locale;

import jp.synevia.db.dao.BaseDao;
import jp.synevia.db.dao.BeaconActionDao;
import jp.synevia.db.dao.BeaconDao;
import jp.synevia.db.dao.BeaconNotificationHisDao;
import jp.synevia.db.dao.BeaconShopDao;
import jp.synevia.db.dao.EventDao;
import jp.synevia.db.dao.NewsDao;
import jp.synevia.db.dao.ShopActionDao;
import jp.synevia.db.dao.ShopDao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ダウンロードしたマスタ情報（JSON）をDBに保存するクラス
 * 各テーブルの行はカラム名をキャメルケースにしたキーで受け取る
 */
public class MasterAdapter {
    /** 行の配列を持つJSONのキー（保存するテーブル順） */
    private static final String[] KEYS = {
            "shop", "beacon", "shopAction", "beaconAction", "beaconShop", "beaconNotifHis", "news", "event"
    };

    private Context mContext;
    private JSONObject mJson;
    private OnSaved mListener;

    public MasterAdapter(Context context, JSONObject json) {
        mContext = context;
        mJson = json;
    }

    public void setOnSavedListener(OnSaved listener) {
        mListener = listener;
    }

    /**
     * 全テーブルを一つのトランザクションで保存する（同じIDの行は置き換える）
     * テーブルを一つ保存するごとにonSavedOnceを呼ぶ
     */
    public void save() {
        SQLiteDatabase db = DatabaseOpenHelper.getInstance(mContext).getWritableDatabase();
        // This array must stay in the same order as KEYS, because daos[i] stores the rows under
        // KEYS[i]; moving one without the other writes rows into the wrong table.
        BaseDao<?>[] daos = {
                new ShopDao(db), new BeaconDao(db), new ShopActionDao(db), new BeaconActionDao(db),
                new BeaconShopDao(db), new BeaconNotificationHisDao(db), new NewsDao(db), new EventDao(db)
        };
        db.beginTransaction();
        try {
            for (int i = 0; i < KEYS.length; i++) {
                // A missing key gives null and that table is skipped, but the listener is still
                // called, so it fires KEYS.length times (8) on success.
                JSONArray rows = mJson.optJSONArray(KEYS[i]);
                for (int j = 0; rows != null && j < rows.length(); j++) {
                    daos[i].replace(toValues(rows.getJSONObject(j)));
                }
                if (mListener != null) {
                    mListener.onSavedOnce();
                }
            }
            db.setTransactionSuccessful();
        } catch (JSONException e) {
            // Rethrowing skips setTransactionSuccessful, so endTransaction rolls back every table
            // already written during this call.
            throw new RuntimeException(e);
        } finally {
            db.endTransaction();
        }
    }

    /** キャメルケースのキーをカラム名にして値を詰める */
    private static ContentValues toValues(JSONObject row) {
        ContentValues values = new ContentValues();
        Iterator<String> keys = row.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Puts an underscore before each capital letter and then lowercases, so "periodStart"
            // becomes "period_start" and "shopId" becomes "shop_id".
            String column = key.replaceAll("([A-Z])", "_$1").toLowerCase(Locale.ROOT);
            Object value = row.opt(key);
            if (value == JSONObject.NULL) {
                values.putNull(column);
            } else if (value instanceof Boolean) {
                values.put(column, (Boolean) value);
            } else {
                // Numbers, strings and nested JSON are all stored as their toString text.
                values.put(column, value.toString());
            }
        }
        return values;
    }

    /**
     * 保存の進捗を受け取るリスナー
     */
    public interface OnSaved {
        void onSavedOnce();
    }
}
