/*
 * Reads rows of the beacon master table, each identified by its proximity UUID, major value and
 * minor value, into BeaconEntity objects.
 */
package jp.synevia.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.synevia.db.DatabaseOpenHelper;
import jp.synevia.db.entity.BeaconEntity;

/**
 * ロケーションマスタのDAO
 */
public class BeaconDao extends MasterDao<BeaconEntity> {

    public BeaconDao(SQLiteDatabase db) {
        super(db, DatabaseOpenHelper.TABLE_NAME_BEACON);
    }

    @Override
    protected BeaconEntity toEntity(Cursor cursor) {
        BeaconEntity entity = new BeaconEntity();
        entity.setBeaconId(getInt(cursor, "beacon_id"));
        entity.setProximityUuid(getString(cursor, "proximity_uuid"));
        entity.setMajorVal(getInt(cursor, "major_val"));
        entity.setMinorVal(getInt(cursor, "minor_val"));
        // A NULL major or minor value reads as 0 through getInt.
        return readMasterColumns(cursor, entity);
    }
}
