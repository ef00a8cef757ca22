/*
 * Reads rows of the beacon action master table into BeaconActionEntity objects.
 */
package jp.synevia.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.synevia.db.DatabaseOpenHelper;
import jp.synevia.db.entity.BeaconActionEntity;

/**
 * ロケーションアクションマスタのDAO
 */
public class BeaconActionDao extends MasterDao<BeaconActionEntity> {

    public BeaconActionDao(SQLiteDatabase db) {
        // Only the table name is passed; MasterDao decides the remaining BaseDao settings.
        super(db, DatabaseOpenHelper.TABLE_NAME_BEACON_ACTION);
    }

    @Override
    protected BeaconActionEntity toEntity(Cursor cursor) {
        BeaconActionEntity entity = new BeaconActionEntity();
        entity.setBeaconActionId(getInt(cursor, "beacon_action_id"));
        entity.setBeaconId(getInt(cursor, "beacon_id"));
        entity.setControlId(getInt(cursor, "control_id"));
        entity.setActionId(getInt(cursor, "action_id"));
        entity.setControlVal(getInt(cursor, "control_val"));
        entity.setPurchaseItemCd(getString(cursor, "purchase_item_cd"));
        // Numeric columns read with getInt turn NULL into 0, while purchase_item_cd stays null
        // when unset.
        return readMasterColumns(cursor, entity);
    }
}
