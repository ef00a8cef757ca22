/*
 * Drives geofence handling end to end. A test syncs with the device at shop 1, then feeds enter,
 * exit or error events through PlayServicesStandIn and checks shadows and the database. It covers
 * which shops get registered and how their state is kept in SharedPreferences, a notification
 * versus a dialog depending on foreground state, sending and queueing notification history against
 * the stub server, when notifications are suppressed, and starting and stopping the Bluetooth LE
 * beacon scan. HostTasks.finish lets queued work complete before the asserts that need it.
 */
package jp.synevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.CookieManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import jp.synevia.db.DatabaseOpenHelper;
import jp.synevia.db.dao.BeaconNotificationHisTransFilDao;
import jp.synevia.db.entity.BeaconNotificationHisTransFilEntity;
import jp.synevia.stub.StubServer;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class GeofenceTest extends AppFixture {

    /** A sync with the location permission given and the device at shop 1, as member 1001. */
    private ActivityController<MainActivity> syncAtShop1() throws Exception {
        // The location permission and a current last known GPS fix near shop 1 let the sync
        // compute the nearest shops, and the session cookie ties the sync to member 1001.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.6812);
        here.setLongitude(139.7671);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        CookieManager.getInstance().setCookie("https://members.example", "JSESSIONID=SESSION-1001");
        return sync();
    }

    /**
     * Delivers a transition for the given request IDs, which are shop IDs as strings.
     */
    private void enter(String... shopIds) {
        PlayServicesStandIn.deliverTransition(app, Geofence.GEOFENCE_TRANSITION_ENTER, shopIds);
    }

    private void exit(String... shopIds) {
        PlayServicesStandIn.deliverTransition(app, Geofence.GEOFENCE_TRANSITION_EXIT, shopIds);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Counts history rows for one shop straight from SQLite, without going through a DAO.
     */
    private long historyRows(int shopId) {
        return DatabaseUtils.queryNumEntries(db(), DatabaseOpenHelper.TABLE_NAME_BEACON_NOTIFICATION_HIS,
                "shop_id = ?", new String[]{String.valueOf(shopId)});
    }

    /**
     * At shop 1 the sync registers shops 1, 2 and 3, the same nearest-first set that
     * ShopListFactory returns there, each as a key in the Geofencing preferences. isEntering turns
     * true once shop 3 is set to ENTER and false again after EXIT, and the new state is written
     * through to the stored GeofenceModel.
     */
    @Test
    public void syncRegistersNearestShops() throws Exception {
        syncAtShop1();
        SharedPreferences registered = app.getSharedPreferences(Geofencing.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        assertEquals(new HashSet<String>(Arrays.asList("1", "2", "3")), registered.getAll().keySet());
        Geofencing geofencing = Geofencing.getInstance();
        assertFalse(geofencing.isEntering());
        geofencing.setState("3", GeofenceModel.State.ENTER);
        assertTrue(geofencing.isEntering());
        assertEquals(GeofenceModel.State.ENTER, GeofenceModel.deserialize(registered.getString("3", null)).getState());
        geofencing.setState("3", GeofenceModel.State.EXIT);
        assertFalse(geofencing.isEntering());
    }

    @Test
    public void geofencingKeepsEachGeofenceInItsPreferences() throws Exception {
        // add stores a new geofence under its request ID in state EXIT, and clear removes every
        // key.
        Geofencing.getInstance().add("7");
        SharedPreferences prefs = app.getSharedPreferences(Geofencing.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        GeofenceModel model = GeofenceModel.deserialize(prefs.getString("7", null));
        assertEquals("7", model.getRequestId());
        assertEquals(GeofenceModel.State.EXIT, model.getState());
        Geofencing.getInstance().clear();
        assertTrue(prefs.getAll().isEmpty());
    }

    /**
     * In the background an entry raises a notification instead of a dialog, and the history upload
     * also carries records queued earlier.
     */
    @Test
    public void enteringShopInBackgroundNotifiesAndSendsQueuedHistory() throws Exception {
        syncAtShop1().pause().stop();
        // A queued, unsent record for shop 2 and member 1001, inserted before the entry so that
        // the upload picks it up.
        BeaconNotificationHisTransFilEntity queued = new BeaconNotificationHisTransFilEntity();
        queued.setShopId(2);
        queued.setControlId(2);
        queued.setActionId(200);
        queued.setMemberId(1001);
        queued.setUpdateDatetime(new Date());
        new BeaconNotificationHisTransFilDao(db()).insert(queued);

        enter("1");
        HostTasks.finish();

        // The notification shows the region_news text and opens Splash, so a tap goes through
        // start-up again.
        Notification notification = notifications().get(0);
        assertEquals(app.getString(R.string.region_news), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Splash.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, historyRows(1));
        // The server now holds three entries: the new shop 1 record at index 1, ahead of the
        // queued shop 2 record at index 2. The local queue is emptied afterwards.
        JSONArray sent = StubServer.data().getJSONArray("beaconNotifHis");
        assertEquals(3, sent.length());
        assertEquals(1, sent.getJSONObject(1).getInt("shopId"));
        assertEquals(1001, sent.getJSONObject(1).getInt("memberId"));
        assertEquals(2, sent.getJSONObject(2).getInt("shopId"));
        assertTrue(new BeaconNotificationHisTransFilDao(db()).findAll().isEmpty());
    }

    /**
     * In the foreground the same entry shows an alert dialog with the region_news message and
     * posts no notification.
     */
    @Test
    public void enteringShopInForegroundShowsDialog() throws Exception {
        syncAtShop1();
        enter("1");
        HostTasks.finish();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.region_news), shadowOf(dialog).getMessage());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void historyIsQueuedWhenRefusedOrServerIsDown() throws Exception {
        syncAtShop1().pause().stop();
        // With a wrong API token the server refuses the upload, so the new history record goes to
        // the unsent queue.
        StubServer.data().getJSONObject("keys").put("apiToken", "OTHER");
        enter("1");
        HostTasks.finish();
        BeaconNotificationHisTransFilDao queue = new BeaconNotificationHisTransFilDao(db());
        assertEquals(1, queue.findAll().size());

        // Setting the interval to 0 for shop 1 lets the second entry through. With the server
        // stopped, that record is queued as well, giving two rows with the newer one last.
        ContentValues noInterval = new ContentValues();
        noInterval.put("control_val", 0);
        db().update(DatabaseOpenHelper.TABLE_NAME_SHOP_ACTION, noInterval, "shop_id = ?", new String[]{"1"});
        StubServer.stop();
        enter("1");
        HostTasks.finish();
        List<BeaconNotificationHisTransFilEntity> queued = queue.findAll();
        assertEquals(2, queued.size());
        assertEquals(1, queued.get(1).getShopId().intValue());
        assertEquals(1001, queued.get(1).getMemberId());
    }

    /**
     * Entering shop 3 or shop 2 notifies nothing. Two quick entries into shop 1 give one
     * notification and one history row, because the second entry falls within the interval.
     */
    @Test
    public void noNotificationOutOfPeriodWithoutEventOrWithinInterval() throws Exception {
        syncAtShop1().pause().stop();
        enter("3");
        enter("2");
        assertTrue(notifications().isEmpty());
        enter("1");
        enter("1");
        HostTasks.finish();
        assertEquals(1, notifications().size());
        assertEquals(1, historyRows(1));
    }

    /**
     * The scan keeps running while shop 2 is still entered after shop 1 is left, and stops once
     * shop 2 is left too. A GEOFENCE_NOT_AVAILABLE error also stops a running scan.
     */
    @Test
    public void beaconScanStopsWhenLastShopIsLeftOrGeofencesAreUnavailable() throws Exception {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The activity is destroyed, so these events arrive with no activity alive.
        syncAtShop1().pause().stop().destroy();
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        enter("1", "2");
        HostTasks.finish();
        assertEquals(1, scanner.getScanCallbacks().size());
        exit("1");
        assertEquals(1, scanner.getScanCallbacks().size());
        exit("2");
        assertTrue(scanner.getScanCallbacks().isEmpty());

        enter("3");
        assertEquals(1, scanner.getScanCallbacks().size());
        PlayServicesStandIn.deliverError(app, GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE);
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }
}
