/*
 * Caches one distance-sorted shop list per brand id, built from every shop row in the local
 * database that has both latitude and longitude. brandId only keys the cache: the rows are not
 * filtered by it. get returns the cached list unless none exists or needsRecreate() was called, in
 * which case all cached lists are dropped and only the requested one is rebuilt. A list keeps the
 * order for the location given when it was built, even if later calls pass another location.
 */
package jp.synevia;

import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.synevia.db.dao.ShopDao;
import jp.synevia.db.entity.ShopEntity;

public class ShopListFactory {
    private static final String TAG = ShopListFactory.class.getSimpleName();

    private static HashMap<Integer, List<Shop>> pool;

    private static boolean needsRecreate = false;

    private ShopListFactory() {
        pool = new HashMap<Integer, List<Shop>>();
    }

    /**
     * Synchronized so the flag check, clear and rebuild act as one step. create is public but
     * unsynchronized and writes to pool directly, so it needs get to have created pool first.
     */
    public static synchronized List<Shop> get(int brandId, Location location, SQLiteDatabase db) {
        if (pool == null) {
            pool = new HashMap<>();
        }
        List<Shop> ret = pool.get(brandId);
        if (ret == null || needsRecreate == true) {
            if (needsRecreate == true) {
                pool.clear();
            }
            ret = create(brandId, location, db);
            needsRecreate = false;
        }
        return ret;
    }

    public static List<Shop> create(int brandId, Location location, SQLiteDatabase db) {
        List<Shop> ret = createShopList(db);
        Collections.sort(ret, new ShopDistanceComparator(location));
        pool.put(brandId, ret);
        return ret;
    }

    /**
     * Only sets the flag; the cache is cleared on the next get.
     */
    public static void needsRecreate() {
        needsRecreate = true;
    }

    private static List<Shop> createShopList(SQLiteDatabase db) {
        Log.d(TAG, "createShopList()");

        List<Shop> list = new ArrayList<Shop>();
        List<ShopEntity> entities = new ShopDao(db).findAll();

        for (ShopEntity entity : entities) {

            if (entity.getLatitude() != null && entity.getLongitude() != null) {
                list.add(new Shop(entity.getShopId(), entity.getBrandIds(),
                        entity.getLatitude(), entity.getLongitude()));
            }

        }

        return list;
    }

}
