/*
 * Maps shop action rows, each tying a shop to a control, an action and a control value, into
 * ShopActionEntity, with the shared master columns added by readMasterColumns. A lookup by shop
 * returns that shop's most recently updated action.
 */
package jp.synevia.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.synevia.db.DatabaseOpenHelper;
import jp.synevia.db.entity.ShopActionEntity;

/**
 * 店舗アクションマスタのDAO
 */
public class ShopActionDao extends MasterDao<ShopActionEntity> {

    public ShopActionDao(SQLiteDatabase db) {
        super(db, DatabaseOpenHelper.TABLE_NAME_SHOP_ACTION);
    }

    /**
     * 店舗のアクション（最新の更新のもの）を取得する
     */
    public ShopActionEntity findByShopId(int shopId) {
        // When a shop has several actions, only the newest by update_datetime comes back, so older
        // ones are never reached through this method.
        return findFirst("shop_id = ?", new String[]{String.valueOf(shopId)}, "update_datetime desc");
    }

    @Override
    protected ShopActionEntity toEntity(Cursor cursor) {
        ShopActionEntity entity = new ShopActionEntity();
        entity.setShopActionId(getInt(cursor, "shop_action_id"));
        entity.setShopId(getInt(cursor, "shop_id"));
        entity.setControlId(getInt(cursor, "control_id"));
        entity.setActionId(getInt(cursor, "action_id"));
        entity.setControlVal(getInt(cursor, "control_val"));
        return readMasterColumns(cursor, entity);
    }
}
