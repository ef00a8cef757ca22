/*
 * Reads rows of the beacon-to-shop mapping table into BeaconShopEntity objects.
 */
package jp.synevia.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.synevia.db.DatabaseOpenHelper;
import jp.synevia.db.entity.BeaconShopEntity;

/**
 * ロケーション・店舗マッピングマスタのDAO
 */
public class BeaconShopDao extends MasterDao<BeaconShopEntity> {

    public BeaconShopDao(SQLiteDatabase db) {
        super(db, DatabaseOpenHelper.TABLE_NAME_BEACON_SHOP);
    }

    @Override
    protected BeaconShopEntity toEntity(Cursor cursor) {
        BeaconShopEntity entity = new BeaconShopEntity();
        entity.setBeaconShopId(getInt(cursor, "beacon_shop_id"));
        entity.setBeaconId(getInt(cursor, "beacon_id"));
        entity.setShopId(getInt(cursor, "shop_id"));
        // All three IDs are read with getInt, so a NULL ID becomes 0.
        return readMasterColumns(cursor, entity);
    }
}
