/*
 * Holds one queued notification record that has not yet been sent: the beacon or shop, the member,
 * the control and action, and the time it was recorded, kept in mUpdateDatetime. It mirrors the
 * history fields but has no ID or delete columns of its own. The geofence tests insert one through
 * BeaconNotificationHisTransFilDao and expect the queue to be empty once the server accepts it.
 * The beacon and shop IDs are boxed, so either can be null.
 */
package jp.synevia.db.entity;

import java.util.Date;

/**
 * ロケーション通知実績（未送信の通知履歴）のエンティティ
 */
public class BeaconNotificationHisTransFilEntity {
    /** ロケーションID */
    private Integer mBeaconId;

    /** 店舗ID */
    private Integer mShopId;

    /** 会員ID */
    private int mMemberId;

    /** 登録日時 */
    private Date mUpdateDatetime;

    /** コントロールID */
    private int mControlId;

    /** アクションID */
    private int mActionId;

    public Integer getBeaconId() {
        return mBeaconId;
    }

    public void setBeaconId(Integer beaconId) {
        mBeaconId = beaconId;
    }

    public Integer getShopId() {
        return mShopId;
    }

    public void setShopId(Integer shopId) {
        mShopId = shopId;
    }

    public int getMemberId() {
        return mMemberId;
    }

    public void setMemberId(int memberId) {
        mMemberId = memberId;
    }

    public Date getUpdateDatetime() {
        return mUpdateDatetime;
    }

    public void setUpdateDatetime(Date updateDatetime) {
        mUpdateDatetime = updateDatetime;
    }

    public int getControlId() {
        return mControlId;
    }

    public void setControlId(int controlId) {
        mControlId = controlId;
    }

    public int getActionId() {
        return mActionId;
    }

    public void setActionId(int actionId) {
        mActionId = actionId;
    }
}
