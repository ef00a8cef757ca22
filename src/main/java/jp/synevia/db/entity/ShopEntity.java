/*
 * Holds one shop master row: the shop ID, its position as boxed latitude and longitude, and the
 * brand IDs kept as a single string, plus the MasterEntity columns. ShopDao fills it, and the sync
 * test expects the stored brand_ids text unchanged, for example "20".
 */
package jp.synevia.db.entity;

/**
 * 店舗マスタのエンティティ
 */
public class ShopEntity extends MasterEntity {
    /** 店舗ID */
    private int mShopId;

    /** 緯度 */
    private Double mLatitude;

    /** 経度 */
    private Double mLongitude;

    /** ブランドID */
    private String mBrandIds;

    public int getShopId() {
        return mShopId;
    }

    public void setShopId(int shopId) {
        mShopId = shopId;
    }

    public Double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(Double latitude) {
        mLatitude = latitude;
    }

    public Double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(Double longitude) {
        mLongitude = longitude;
    }

    public String getBrandIds() {
        return mBrandIds;
    }

    public void setBrandIds(String brandIds) {
        mBrandIds = brandIds;
    }
}
