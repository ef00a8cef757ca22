/*
 * Holds one event master row: the event ID, a validity period given by start and end dates, and an
 * int flag that hides the event on the my page. Only the period can be read back, and the class
 * does not extend MasterEntity.
 */
package jp.synevia.db.entity;

import java.util.Date;

/**
 * イベントマスタのエンティティ
 */
public class EventEntity {
    /** イベント情報ID */
    private Integer mEventId;

    /** 有効期間開始日 */
    private Date mPeriodStart;

    /** 有効期間終了日 */
    private Date mPeriodEnd;

    /** マイページ非表示フラグ */
    private int mMypageNonDispFlg;

    public void setEventId(Integer eventId) {
        mEventId = eventId;
    }

    public Date getPeriodStart() {
        return mPeriodStart;
    }

    public void setPeriodStart(Date periodStart) {
        mPeriodStart = periodStart;
    }

    public Date getPeriodEnd() {
        return mPeriodEnd;
    }

    public void setPeriodEnd(Date periodEnd) {
        mPeriodEnd = periodEnd;
    }

    public void setMypageNonDispFlg(int mypageNonDispFlg) {
        mMypageNonDispFlg = mypageNonDispFlg;
    }
}
