package com.quarirex.sunsilkdiary.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class SSKBroadcastReceiver extends WakefulBroadcastReceiver {

    /**
     * The started service must call completeWakefulIntent with this intent to release the wake
     * lock taken here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Explicitly specify that SSKGCMService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(),
                SSKGCMService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        // Reports the broadcast as handled to the sender of an ordered broadcast.
        setResultCode(Activity.RESULT_OK);
    }
}
