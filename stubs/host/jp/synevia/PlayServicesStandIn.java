/*
 * Stand-in for Google Play services' geofence monitor (the host that watches the device's position),
 * which is not here: it hands GeofenceTransitionsIntentService a transition or an error in the intent
 * form GeofencingEvent.fromIntent reads, as Play services does through the app's PendingIntent.
 */
package jp.synevia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;

import java.util.ArrayList;

import org.robolectric.Robolectric;

public class PlayServicesStandIn {

    /** Delivers the transition for those of the request ids that the app has registered. */
    public static void deliverTransition(Context context, int transition, String... requestIds) {
        SharedPreferences registered = context.getSharedPreferences(Geofencing.SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        ArrayList<byte[]> geofences = new ArrayList<byte[]>();
        for (String requestId : requestIds) {
            if (!registered.contains(requestId)) {
                continue;
            }
            Geofence geofence = new Geofence.Builder()
                    .setRequestId(requestId)
                    .setCircularRegion(0, 0, 100)
                    .setTransitionTypes(transition)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .build();
            Parcel parcel = Parcel.obtain();
            ((Parcelable) geofence).writeToParcel(parcel, 0);
            geofences.add(parcel.marshall());
            parcel.recycle();
        }
        Intent intent = new Intent(context, GeofenceTransitionsIntentService.class)
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences);
        handle(intent);
    }

    /** Delivers an error code such as GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE. */
    public static void deliverError(Context context, int errorCode) {
        handle(new Intent(context, GeofenceTransitionsIntentService.class).putExtra("gms_error_code", errorCode));
    }

    private static void handle(Intent intent) {
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, intent).create().get()
                .onHandleIntent(intent);
    }
}
