/*
 * Reads the shop master into ShopEntity objects, mapping the shop ID, latitude, longitude and
 * brand_ids, then the shared master columns. Callers either list every shop ordered by shop_id or
 * fetch one by ID.
 */
package jp.synevia.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import jp.synevia.db.DatabaseOpenHelper;
import jp.synevia.db.entity.ShopEntity;

/**
 * 店舗マスタのDAO
 */
public class ShopDao extends MasterDao<ShopEntity> {

    public ShopDao(SQLiteDatabase db) {
        super(db, DatabaseOpenHelper.TABLE_NAME_SHOP);
    }

    public List<ShopEntity> findAll() {
        return find(null, null, "shop_id", null);
    }

    public ShopEntity findByShopId(int shopId) {
        // A shop that matches no row yields null, as the sync test shows after deleting a shop
        // locally.
        return findFirst("shop_id = ?", new String[]{String.valueOf(shopId)}, null);
    }

    @Override
    protected ShopEntity toEntity(Cursor cursor) {
        ShopEntity entity = new ShopEntity();
        entity.setShopId(getInt(cursor, "shop_id"));
        entity.setLatitude(getDouble(cursor, "latitude"));
        entity.setLongitude(getDouble(cursor, "longitude"));
        entity.setBrandIds(getString(cursor, "brand_ids"));
        return readMasterColumns(cursor, entity);
    }
}
