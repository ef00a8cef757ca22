/*
 * Orders shops by ascending distance from one reference Location and puts shops without
 * coordinates after all positioned shops.
 */
package jp.synevia;

import android.location.Location;
import android.location.LocationManager;

import java.util.Comparator;

public class ShopDistanceComparator implements Comparator<Shop> {
    private Location mLocation;

    public ShopDistanceComparator(Location l) {
        mLocation = l;
    }
    public ShopDistanceComparator(double lat, double lon) {
        Location l = new Location(LocationManager.PASSIVE_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        mLocation = l;
    }

    /**
     * Distances are recomputed on each call. Two unpositioned shops compare equal through the
     * first check because both values are null; for 120 m against 80 m the result is positive, so
     * the 80 m shop sorts first.
     */
    @Override
    public int compare(Shop s1, Shop s2) {

        if (s1.distanceFrom(mLocation) == s2.distanceFrom(mLocation)) {
            return 0;
        }
        /// 距離が取得できない店舗は後ろに並べる
        if (s1.distanceFrom(mLocation) == null) {
            return 1;
        }
        if (s2.distanceFrom(mLocation) == null) {
            return -1;
        }
        return  Float.compare(s1.distanceFrom(mLocation), s2.distanceFrom(mLocation));
    }
}
