/*
 * Holds one master row that maps a location to a shop under its own mapping ID, plus the shared
 * master columns; the fields are only set.
 */
package jp.synevia.db.entity;

/**
 * ロケーション・店舗マッピングマスタのエンティティ
 */
public class BeaconShopEntity extends MasterEntity {
    /** マッピングID */
    private int mBeaconShopId;

    /** ロケーションID */
    private int mBeaconId;

    /** 店舗ID */
    private int mShopId;

    public void setBeaconShopId(int beaconShopId) {
        mBeaconShopId = beaconShopId;
    }

    public void setBeaconId(int beaconId) {
        mBeaconId = beaconId;
    }

    public void setShopId(int shopId) {
        mShopId = shopId;
    }
}
