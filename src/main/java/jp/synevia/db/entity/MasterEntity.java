/*
 * Base for the master table entities, holding the update datetime, delete datetime and delete
 * flag. MasterDao.readMasterColumns fills these after each subclass DAO has set its own columns.
 */
package jp.synevia.db.entity;

import java.util.Date;

/**
 * マスタテーブル共通のカラム（更新日時、削除日時、削除フラグ）を持つエンティティ
 */
public abstract class MasterEntity {
    /** 更新日時 */
    private Date mUpdateDatetime;

    /** 削除日時 */
    private Date mDeleteDatetime;

    /** 削除フラグ */
    private boolean mDeleteFlg;

    public Date getUpdateDatetime() {
        return mUpdateDatetime;
    }

    public void setUpdateDatetime(Date updateDatetime) {
        mUpdateDatetime = updateDatetime;
    }

    public void setDeleteDatetime(Date deleteDatetime) {
        mDeleteDatetime = deleteDatetime;
    }

    public void setDeleteFlg(boolean deleteFlg) {
        mDeleteFlg = deleteFlg;
    }
}
