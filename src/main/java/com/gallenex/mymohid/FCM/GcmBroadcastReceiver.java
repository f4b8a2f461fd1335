package com.gallenex.mymohid.FCM;

import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Releases wake locks through the inherited completeWakefulIntent(Intent).
 */
public abstract class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
}
