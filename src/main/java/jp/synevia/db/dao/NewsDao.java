/*
 * Reads news rows into NewsEntity objects and looks one up by news_id. Unlike the master DAOs, it
 * extends BaseDao directly with false as the third argument and maps only the ID and the validity
 * period.
 */
package jp.synevia.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.synevia.db.DatabaseOpenHelper;
import jp.synevia.db.entity.NewsEntity;

/**
 * ニュースマスタのDAO
 */
public class NewsDao extends BaseDao<NewsEntity> {

    public NewsDao(SQLiteDatabase db) {
        super(db, DatabaseOpenHelper.TABLE_NAME_NEWS, false);
    }

    public NewsEntity findByNewsId(int newsId) {
        return findFirst("news_id = ?", new String[]{String.valueOf(newsId)}, null);
    }

    @Override
    protected NewsEntity toEntity(Cursor cursor) {
        NewsEntity entity = new NewsEntity();
        entity.setNewsId(getInteger(cursor, "news_id"));
        entity.setPeriodStart(getDate(cursor, "period_start"));
        entity.setPeriodEnd(getDate(cursor, "period_end"));
        return entity;
    }
}
