/*
 * Immutable details of one store geofence notification, all set once by the constructor.
 * RegionNotifier uses the shop ID as the notification and request ID, and uses the control ID to
 * choose the message.
 */
package jp.synevia;

/**
 * 店舗ジオフェンス通知の内容
 */
public class RegionNotificationContent {
    private int mShopId;

    /**
     * Boxed types let the beacon ID and the coordinates be null.
     */
    private Integer mBeaconId;

    private int mMemberId;

    private int mActionId;

    private int mControlId;

    private Double mLatitude;

    private Double mLongitude;

    public RegionNotificationContent(int shopId, Integer beaconId, int memberId, int actionId, int controlId,
                                     Double latitude, Double longitude) {
        mShopId = shopId;
        mBeaconId = beaconId;
        mMemberId = memberId;
        mActionId = actionId;
        mControlId = controlId;
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public int getShopId() {
        return mShopId;
    }

    public int getMemberId() {
        return mMemberId;
    }

    public int getActionId() {
        return mActionId;
    }

    public int getControlId() {
        return mControlId;
    }
}
