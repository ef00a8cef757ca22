/*
 * Holds one location master row that identifies a beacon by its proximity UUID and its major and
 * minor values, plus the shared master columns from MasterEntity; its own fields are only set.
 */
package jp.synevia.db.entity;

/**
 * ロケーションマスタのエンティティ
 */
public class BeaconEntity extends MasterEntity {
    /** ロケーションID */
    private int mBeaconId;

    /** UUID */
    private String mProximityUuid;

    /** Major値 */
    private int mMajorVal;

    /** Minor値 */
    private int mMinorVal;

    public void setBeaconId(int beaconId) {
        mBeaconId = beaconId;
    }

    public void setProximityUuid(String proximityUuid) {
        mProximityUuid = proximityUuid;
    }

    public void setMajorVal(int majorVal) {
        mMajorVal = majorVal;
    }

    public void setMinorVal(int minorVal) {
        mMinorVal = minorVal;
    }
}
