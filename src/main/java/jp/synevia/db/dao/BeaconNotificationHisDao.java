/*
 * Reads and adds rows of the beacon notification history table. The table is declared with
 * delete_flg, so both lookups skip logically deleted rows unless setSoftDelete(false) has been
 * called.
 */
package jp.synevia.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.synevia.db.DatabaseOpenHelper;
import jp.synevia.db.entity.BeaconNotificationHisEntity;

/**
 * ロケーション通知履歴のDAO
 */
public class BeaconNotificationHisDao extends BaseDao<BeaconNotificationHisEntity> {

    public BeaconNotificationHisDao(SQLiteDatabase db) {
        super(db, DatabaseOpenHelper.TABLE_NAME_BEACON_NOTIFICATION_HIS, true);
    }

    /**
     * 通知日時が最新の履歴を取得する
     */
    public BeaconNotificationHisEntity findByLatestUpdate() {
        // The stored date text sorts in time order, so descending order puts the newest row first;
        // the result is null when the table has no live rows.
        return findFirst(null, null, "notification_datetime desc");
    }

    /**
     * 店舗の最新の通知履歴を取得する
     */
    public BeaconNotificationHisEntity findByShopIdOfLatestUpdate(int shopId) {
        // Uses the same ordering, limited to one shop; the result is null when that shop has no
        // live history.
        return findFirst("shop_id = ?", new String[]{String.valueOf(shopId)}, "notification_datetime desc");
    }

    public void insert(BeaconNotificationHisEntity entity) {
        ContentValues values = new ContentValues();
        // beacon_notification_id, delete_datetime and delete_flg are not written, so the table's
        // defaults apply to them.
        values.put("beacon_id", entity.getBeaconId());
        values.put("shop_id", entity.getShopId());
        values.put("member_id", entity.getMemberId());
        values.put("notification_datetime", format(entity.getNotificationDatetime()));
        values.put("control_id", entity.getControlId());
        values.put("action_id", entity.getActionId());
        insert(values);
    }

    @Override
    protected BeaconNotificationHisEntity toEntity(Cursor cursor) {
        BeaconNotificationHisEntity entity = new BeaconNotificationHisEntity();
        entity.setBeaconNotificationId(getInteger(cursor, "beacon_notification_id"));
        entity.setBeaconId(getInteger(cursor, "beacon_id"));
        entity.setShopId(getInteger(cursor, "shop_id"));
        // beacon_notification_id, beacon_id and shop_id keep NULL as null, while the remaining int
        // columns read NULL as 0.
        entity.setMemberId(getInt(cursor, "member_id"));
        entity.setNotificationDatetime(getDate(cursor, "notification_datetime"));
        entity.setDeleteDatetime(getDate(cursor, "delete_datetime"));
        entity.setDeleteFlg(getBoolean(cursor, "delete_flg"));
        entity.setControlId(getInt(cursor, "control_id"));
        entity.setActionId(getInt(cursor, "action_id"));
        return entity;
    }
}
