/*
 * Holds one news master row: a boxed news ID and the start and end of its validity period. It
 * stands alone rather than extending MasterEntity, which matches NewsDao mapping no master
 * columns.
 */
package jp.synevia.db.entity;

import java.util.Date;

/**
 * ニュースマスタのエンティティ
 */
public class NewsEntity {
    /** ニュース情報ID */
    private Integer mNewsId;

    /** 有効期間開始日 */
    private Date mPeriodStart;

    /** 有効期間終了日 */
    private Date mPeriodEnd;

    public void setNewsId(Integer newsId) {
        mNewsId = newsId;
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
}
