/*
 * Looks up events by ID in the event table. The table is declared without delete_flg, so no rows
 * are filtered out.
 */
package jp.synevia.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.synevia.db.DatabaseOpenHelper;
import jp.synevia.db.entity.EventEntity;

/**
 * イベントマスタのDAO
 */
public class EventDao extends BaseDao<EventEntity> {

    public EventDao(SQLiteDatabase db) {
        super(db, DatabaseOpenHelper.TABLE_NAME_EVENT, false);
    }

    public EventEntity findByEventId(int eventId) {
        // Returns null when no row has this event ID.
        return findFirst("event_id = ?", new String[]{String.valueOf(eventId)}, null);
    }

    @Override
    protected EventEntity toEntity(Cursor cursor) {
        EventEntity entity = new EventEntity();
        entity.setEventId(getInteger(cursor, "event_id"));
        entity.setPeriodStart(getDate(cursor, "period_start"));
        // A NULL or unparsable period bound becomes null, which
        // CommonUtilities.checkEventAvailable treats as no limit.
        entity.setPeriodEnd(getDate(cursor, "period_end"));
        entity.setMypageNonDispFlg(getInt(cursor, "mypage_non_disp_flg"));
        return entity;
    }
}
