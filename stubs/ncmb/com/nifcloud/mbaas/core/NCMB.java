/*
 * Stand-in for the NIFCLOUD mobile backend SDK (com.nifcloud.mbaas:ncmb_android), which no registry
 * here serves. Only the member the app calls; it logs and talks to no backend.
 */
package com.nifcloud.mbaas.core;

import android.content.Context;
import android.util.Log;

public class NCMB {
    public static void initialize(Context context, String applicationKey, String clientKey) {
        Log.d("NCMB", "initialize (stand-in): " + applicationKey);
    }
}
