/*
 * Runs once when the app process starts. It records whether the device has a Bluetooth adapter for
 * MainActivity. Only when an adapter exists does it create the notification channel and start
 * StatusHandler, as a foreground service on Android O and later. Mobile Ads is initialized in both
 * cases. The channel is created before the service starts because the service builds its
 * foreground notification on that channel.
 */
package com.brinevex.android.Observer;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.ads.MobileAds;

@SuppressWarnings("NullableProblems")
public class Connector extends Application {

@Override
    public void onCreate()  {

        BluetoothAdapter btAdap=BluetoothAdapter.getDefaultAdapter();

        super.onCreate();

        // Read by MainActivity.onCreate; Application.onCreate runs before any activity, so this
        // value is set first.
        MainActivity.isBtAdaptorPresent = (btAdap!=null);

        if(btAdap!=null) {
            createNotificationChannel();
            Intent service_intent = new Intent(this, StatusHandler.class);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A service started this way must call startForeground soon after;
                // StatusHandler.onCreate does so.
                startForegroundService(service_intent);
            } else {
                startService(service_intent);
            }
        }
        MobileAds.initialize(this, Constants.AppAdID);
    }

    private void createNotificationChannel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);  // user visible name
            String description = getString(R.string.channel_description);  // user visible description
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(Constants.CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) notificationManager.createNotificationChannel(mChannel);
        }
    }
}
