/*
 * Holds one location notification history row: the beacon or shop that raised it, for which
 * member, when, and with which control and action. Unlike the master entities, it does not extend
 * MasterEntity; it keeps its own delete datetime and delete flag and has no update datetime. The
 * notification, beacon and shop IDs are boxed Integers, so a row may leave any of them null.
 * Member, control and action IDs are plain ints and read 0 when never set.
 */
package jp.synevia.db.entity;

import java.util.Date;

/**
 * ロケーション通知履歴のエンティティ
 */
public class BeaconNotificationHisEntity {
    /** 通知ID */
    private Integer mBeaconNotificationId;

    /** ロケーションID */
    private Integer mBeaconId;

    /** 店舗ID */
    private Integer mShopId;

    /** 会員ID */
    private int mMemberId;

    /** 通知日時 */
    private Date mNotificationDatetime;

    /** 削除日時 */
    private Date mDeleteDatetime;

    /** 削除フラグ */
    private boolean mDeleteFlg;

    /** コントロールID */
    private int mControlId;

    /** アクションID */
    private int mActionId;

    public void setBeaconNotificationId(Integer beaconNotificationId) {
        mBeaconNotificationId = beaconNotificationId;
    }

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

    public Date getNotificationDatetime() {
        return mNotificationDatetime;
    }

    public void setNotificationDatetime(Date notificationDatetime) {
        mNotificationDatetime = notificationDatetime;
    }

    public void setDeleteDatetime(Date deleteDatetime) {
        mDeleteDatetime = deleteDatetime;
    }

    public void setDeleteFlg(boolean deleteFlg) {
        mDeleteFlg = deleteFlg;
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
