/*
 * Stand-in for the NIFCLOUD mobile backend SDK's push class, which no registry here serves.
 * Only the member the app calls; it logs the opening and sends nothing.
 */
package com.nifcloud.mbaas.core;

import android.content.Intent;
import android.util.Log;

public class NCMBPush {

    public static void trackAppOpened(Intent intent) {
        Log.d("NCMBPush", "trackAppOpened (stand-in): " + intent.getAction());
    }
}
