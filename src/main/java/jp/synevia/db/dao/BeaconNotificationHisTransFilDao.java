/*
 * Holds notification records in their own table: rows are added one at a time, read back all at
 * once oldest first, and cleared with deleteAll. The table has no delete_flg, so no rows are
 * filtered out.
 */
package jp.synevia.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import jp.synevia.db.DatabaseOpenHelper;
import jp.synevia.db.entity.BeaconNotificationHisTransFilEntity;

/**
 * ロケーション通知実績（未送信の通知履歴）のDAO
 */
public class BeaconNotificationHisTransFilDao extends BaseDao<BeaconNotificationHisTransFilEntity> {

    public BeaconNotificationHisTransFilDao(SQLiteDatabase db) {
        super(db, DatabaseOpenHelper.TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL, false);
    }

    public List<BeaconNotificationHisTransFilEntity> findAll() {
        // Ascending update_datetime text returns the oldest rows first, because the stored format
        // sorts in time order.
        return find(null, null, "update_datetime", null);
    }

    public void insert(BeaconNotificationHisTransFilEntity entity) {
        ContentValues values = new ContentValues();
        values.put("beacon_id", entity.getBeaconId());
        values.put("shop_id", entity.getShopId());
        values.put("member_id", entity.getMemberId());
        // A null update time is stored as NULL and reads back as null through getDate.
        values.put("update_datetime", format(entity.getUpdateDatetime()));
        values.put("control_id", entity.getControlId());
        values.put("action_id", entity.getActionId());
        insert(values);
    }

    public void deleteAll() {
        // A null where clause deletes every row in the table.
        mDb.delete(mTable, null, null);
    }

    @Override
    protected BeaconNotificationHisTransFilEntity toEntity(Cursor cursor) {
        BeaconNotificationHisTransFilEntity entity = new BeaconNotificationHisTransFilEntity();
        // beacon_id and shop_id keep NULL as null, and no row ID is read.
        entity.setBeaconId(getInteger(cursor, "beacon_id"));
        entity.setShopId(getInteger(cursor, "shop_id"));
        entity.setMemberId(getInt(cursor, "member_id"));
        entity.setUpdateDatetime(getDate(cursor, "update_datetime"));
        entity.setControlId(getInt(cursor, "control_id"));
        entity.setActionId(getInt(cursor, "action_id"));
        return entity;
    }
}
