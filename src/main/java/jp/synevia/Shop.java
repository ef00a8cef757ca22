/*
 * Holds a shop id, its brand ids and a Location, and reports the distance to another Location. The
 * four-argument constructor also keeps the given latitude and longitude, because a Location left
 * unset reads as 0.0; the getters and distanceFrom use those kept values to report a missing
 * coordinate as null.
 */
package jp.synevia;

import android.location.Location;
import android.location.LocationManager;

/**
 * 店舗クラス
 */
public class Shop {
    private int mShopId;

    private String mBrandIds;

    private Location mLocation;

    private Float mDistance;

    private Double mLatitude = null;

    private Double mLongitude = null;

    /**
     * Coordinates come from location, so a shop built this way always counts as positioned; a null
     * location throws NullPointerException.
     */
    public Shop(int shopId, Location location) {
        mShopId = shopId;
        mLocation = location;
        mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();
    }

    public Shop(int shopId, String brandIds, Double lat, Double lng) {
        mShopId = shopId;
        mBrandIds = brandIds;
        //緯度経度がnullの場合はLocationの座標を0.0のままにし、nullチェック用に元の値を別に保持する
        Location location = new Location(LocationManager.PASSIVE_PROVIDER);
        if (lat != null) {
            location.setLatitude(lat);
        }
        if (lng != null) {
            location.setLongitude(lng);
        }
        mLocation = location;
        mLatitude = lat;
        mLongitude = lng;
    }

    /**
     * Returns null unless both coordinates were supplied, otherwise the distance in meters from
     * Location.distanceTo.
     */
    public Float distanceFrom(Location location) {
        if (mLatitude == null || mLongitude == null)
            return null;
        return location.distanceTo(mLocation);
    }

    public int getShopId() {
        return mShopId;
    }

    public String getBrandIds() { return mBrandIds; }

    public Location getLocation() {
        return mLocation;
    }

    /// 緯度経度が取得できないときは、getterはnullを返す
    public Double getLatitude() {
        if (mLatitude == null) {
            return null;
        }
        return mLocation.getLatitude();
    }

    public Double getLongitude() {
        if (mLongitude == null) {
            return null;
        }
        return mLocation.getLongitude();
    }

    public Float getDistance() {
        return mDistance;
    }
}
