/*
 * Checks the master download against the stub server. It covers what a sync stores in the tables
 * and preferences, and that a later sync fetches only newer rows. It also checks that rows flagged
 * as deleted stay hidden, that a refused download changes nothing, and how ShopListFactory caches
 * its nearest-first list. Finally it checks that a version 1 database upgrades to the same schema
 * a fresh one gets.
 */
package jp.synevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ProgressBar;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.synevia.db.DatabaseOpenHelper;
import jp.synevia.db.dao.BeaconNotificationHisDao;
import jp.synevia.db.dao.EventDao;
import jp.synevia.db.dao.NewsDao;
import jp.synevia.db.dao.ShopActionDao;
import jp.synevia.db.dao.ShopDao;
import jp.synevia.db.entity.ShopEntity;
import jp.synevia.stub.StubServer;

import org.json.JSONObject;
import org.junit.Test;

public class MasterSyncTest extends AppFixture {

    /**
     * Builds a shop record in the shape the stub server sends, with the delete flag off.
     */
    private static JSONObject newShop(int shopId, String updateDatetime) throws Exception {
        return new JSONObject().put("shopId", shopId).put("latitude", 35.0).put("longitude", 139.0)
                .put("updateDatetime", updateDatetime).put("deleteFlg", 0);
    }

    @Test
    public void syncStoresRowsAndMember() throws Exception {
        // The session cookie makes the sync log in member 1001, whose ID ends up in the default
        // preferences.
        CookieManager.getInstance().setCookie("https://members.example", "JSESSIONID=SESSION-1001");
        MainActivity main = sync().get();

        ShopEntity shop = new ShopDao(db()).findByShopId(1);
        assertEquals(35.6812, shop.getLatitude(), 0);
        assertEquals("20", shop.getBrandIds());
        assertEquals(100, new ShopActionDao(db()).findByShopId(1).getActionId());
        assertNotNull(new NewsDao(db()).findByNewsId(100));
        assertNotNull(new EventDao(db()).findByEventId(201));
        assertEquals(3, new BeaconNotificationHisDao(db()).findByLatestUpdate().getShopId().intValue());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(1001, CommonUtilities.getLoginMemberId(prefs));
        assertEquals("0", CommonUtilities.getBrandAppFirstUpdateFlg(prefs));
        // Once the download finishes, the progress bar is hidden and stands at 100.
        ProgressBar progress = main.findViewById(R.id.progressBar);
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertEquals(100, progress.getProgress());
        // onPostDownload: the geofence registration asks for the location permission
        assertNotNull(shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void nextSyncAsksOnlyForNewerRows() throws Exception {
        // Shop 1 is deleted locally between syncs while the server still has it; had the second
        // sync fetched the whole table, shop 1 would be back. Only the newly added shop 6 arrives.
        sync();
        db().delete(DatabaseOpenHelper.TABLE_NAME_SHOP, "shop_id = ?", new String[]{"1"});
        StubServer.data().getJSONArray("shop").put(newShop(6, "2026-02-01 00:00:00"));
        sync();
        assertNull(new ShopDao(db()).findByShopId(1));
        assertNotNull(new ShopDao(db()).findByShopId(6));
    }

    @Test
    public void deletedRowIsLeftOutButCountsForLatestUpdate() throws Exception {
        // Shop 4 is stored with its delete flag set, so lookups and findAll skip it, leaving four
        // shops, and the newest visible row is shop 3. With soft delete turned off, shop 4 shows
        // up as the latest update.
        sync();
        ShopDao dao = new ShopDao(db());
        assertNull(dao.findByShopId(4));
        assertEquals(4, dao.findAll().size());
        assertEquals(3, dao.findByLatestUpdate().getShopId());
        dao.setSoftDelete(false);
        assertEquals(4, dao.findByLatestUpdate().getShopId());
    }

    @Test
    public void refusedDownloadLeavesTables() throws Exception {
        sync();
        // A wrong request key makes the server refuse, so shop 6 is not stored and the four shops
        // remain.
        StubServer.data().getJSONObject("keys").put("appRequestKey", "OTHER");
        StubServer.data().getJSONArray("shop").put(newShop(6, "2026-02-01 00:00:00"));
        sync();
        assertEquals(4, new ShopDao(db()).findAll().size());
        assertNull(new ShopDao(db()).findByShopId(6));
    }

    @Test
    public void shopListIsNearestFirstAndRecreatedOnRequest() throws Exception {
        // At the first location the list runs 1, 2, 3. A later call with 20 returns the very same
        // list object even from another location, so the list is kept until needsRecreate. After
        // that, both 20 and 21 are built afresh and give 3, 2, 1 there.
        sync();
        List<Shop> atTokyo = ShopListFactory.get(20, location(35.6812, 139.7671), db());
        assertEquals(Arrays.asList(1, 2, 3), ids(atTokyo));
        ShopListFactory.get(21, location(35.6812, 139.7671), db());
        assertSame(atTokyo, ShopListFactory.get(20, location(35.6580, 139.7016), db()));
        ShopListFactory.needsRecreate();
        assertEquals(Arrays.asList(3, 2, 1), ids(ShopListFactory.get(20, location(35.6580, 139.7016), db())));
        assertEquals(Arrays.asList(3, 2, 1), ids(ShopListFactory.get(21, location(35.6580, 139.7016), db())));
    }

    @Test
    public void newAndUpgradedDatabasesHaveVersionSixSchema() throws Exception {
        // A fresh database already has the purchase_item_cd column in the beacon action table.
        Map<String, List<String>> fresh = schema(db());
        assertTrue(fresh.get(DatabaseOpenHelper.TABLE_NAME_BEACON_ACTION).contains("purchase_item_cd TEXT"));
        // The singleton is closed and the file deleted, so that a version 1 database holding one
        // shop row can be built in its place through the private updateDbVersion1 step.
        DatabaseOpenHelper.getInstance(app).close();
        app.deleteDatabase("masterdata");

        SQLiteDatabase v1 = app.openOrCreateDatabase("masterdata", 0, null);
        Method create = DatabaseOpenHelper.class.getDeclaredMethod("updateDbVersion1", SQLiteDatabase.class);
        create.setAccessible(true);
        create.invoke(new DatabaseOpenHelper(app), v1);
        ContentValues shop = new ContentValues();
        shop.put("shop_id", 1);
        shop.put("update_datetime", "2026-01-01 00:00:00");
        v1.insert(DatabaseOpenHelper.TABLE_NAME_SHOP, null, shop);
        v1.setVersion(1);
        v1.close();

        // Opening through a new helper upgrades the database to version 6. The schema must match
        // the fresh one table by table, and the shop row must survive.
        SQLiteDatabase upgraded = new DatabaseOpenHelper(app).getWritableDatabase();
        assertEquals(6, upgraded.getVersion());
        assertEquals(fresh, schema(upgraded));
        assertNotNull(new ShopDao(upgraded).findByShopId(1));
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private static List<Integer> ids(List<Shop> shops) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Shop shop : shops) {
            ids.add(shop.getShopId());
        }
        return ids;
    }

    private static Map<String, List<String>> schema(SQLiteDatabase db) {
        Map<String, List<String>> schema = new TreeMap<String, List<String>>();
        Cursor tables = db.rawQuery("select name from sqlite_master where type = 'table'", null);
        while (tables.moveToNext()) {
            List<String> columns = new ArrayList<String>();
            Cursor info = db.rawQuery("pragma table_info(" + tables.getString(0) + ")", null);
            while (info.moveToNext()) {
                columns.add(info.getString(1) + " " + info.getString(2));
            }
            info.close();
            schema.put(tables.getString(0), columns);
        }
        tables.close();
        return schema;
    }
}
