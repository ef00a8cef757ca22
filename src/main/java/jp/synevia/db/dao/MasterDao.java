/*
 * Base for DAOs of tables that carry an update datetime, a delete datetime and a delete flag.
 * Subclasses map their own columns in toEntity and then hand the entity to readMasterColumns for
 * the three shared ones.
 */
package jp.synevia.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.synevia.db.entity.MasterEntity;

/**
 * 更新日時と削除フラグを持つマスタテーブルのDAO
 *
 * @param <T> エンティティ
 */
public abstract class MasterDao<T extends MasterEntity> extends BaseDao<T> {

    protected MasterDao(SQLiteDatabase db, String table) {
        super(db, table, true);
    }

    /**
     * 更新日時が最新の行を取得する
     */
    public T findByLatestUpdate() {
        // Sorting update_datetime in descending order makes the first row the one updated most
        // recently.
        return findFirst(null, null, "update_datetime desc");
    }

    /**
     * 共通カラムを読み込む
     */
    protected T readMasterColumns(Cursor cursor, T entity) {
        entity.setUpdateDatetime(getDate(cursor, "update_datetime"));
        entity.setDeleteDatetime(getDate(cursor, "delete_datetime"));
        entity.setDeleteFlg(getBoolean(cursor, "delete_flg"));
        return entity;
    }
}
