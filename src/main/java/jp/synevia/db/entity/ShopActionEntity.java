/*
 * Holds one shop action master row: the shop, the control and action, and a control value that the
 * field doc gives as the notification interval in seconds. The update and delete columns come from
 * MasterEntity, and ShopActionDao fills the entity column by column.
 */
package jp.synevia.db.entity;

/**
 * 店舗アクションマスタのエンティティ
 */
public class ShopActionEntity extends MasterEntity {
    /** 店舗アクションID */
    private int mShopActionId;

    /** 店舗ID */
    private int mShopId;

    /** コントロールID（1:おしらせ 2:今日のイベント） */
    private int mControlId;

    /** アクションID */
    private int mActionId;

    /** 通知間隔（秒） */
    private int mControlVal;

    public void setShopActionId(int shopActionId) {
        mShopActionId = shopActionId;
    }

    public int getShopId() {
        return mShopId;
    }

    public void setShopId(int shopId) {
        mShopId = shopId;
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

    /**
     * The geofence test sets control_val to 0 for shop 1 so that a second entry is not held back
     * by the interval.
     */
    public int getControlVal() {
        return mControlVal;
    }

    public void setControlVal(int controlVal) {
        mControlVal = controlVal;
    }
}
