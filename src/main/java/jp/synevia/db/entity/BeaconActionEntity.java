/*
 * Holds one location action master row: which location triggers which control and action, with a
 * control value and a purchase item code. The update and delete columns are inherited from
 * MasterEntity, and every field here is write-only through its setter.
 */
package jp.synevia.db.entity;

/**
 * ロケーションアクションマスタのエンティティ
 */
public class BeaconActionEntity extends MasterEntity {
    /** ロケーションアクションID */
    private int mBeaconActionId;

    /** ロケーションID */
    private int mBeaconId;

    /** コントロールID */
    private int mControlId;

    /** アクションID */
    private int mActionId;

    /** コントロール値 */
    private int mControlVal;

    /** 購入商品コード */
    private String mPurchaseItemCd;

    public void setBeaconActionId(int beaconActionId) {
        mBeaconActionId = beaconActionId;
    }

    public void setBeaconId(int beaconId) {
        mBeaconId = beaconId;
    }

    public void setControlId(int controlId) {
        mControlId = controlId;
    }

    public void setActionId(int actionId) {
        mActionId = actionId;
    }

    public void setControlVal(int controlVal) {
        mControlVal = controlVal;
    }

    public void setPurchaseItemCd(String purchaseItemCd) {
        mPurchaseItemCd = purchaseItemCd;
    }
}
