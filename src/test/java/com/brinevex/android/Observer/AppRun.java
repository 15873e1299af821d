package com.brinevex.android.Observer;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * The app as Android runs it: Robolectric has made Connector the application; the service that
 * it asked for is created here, and results reach it as Play services delivers them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {

    Application app;
    ServiceController<StatusHandler> service;

    @Before
    public void resetAppState() throws InterruptedException {
        // Robolectric does not reset the app's static fields between tests.
        StatusHandler.msgMain = null;
        StatusHandler.msgSpare = null;
        StatusHandler.mustAppTurnOffBt = false;
        StatusHandler.isStartButtonPressed = true;
        StatusHandler.isReceiverRegistered = false;
        StatusHandler.justRestarted = false;
        // leaves a finished thread as the last Bluetooth thread
        Thread finished = new Thread(new StatusHandler.btOff());
        finished.start();
        finished.join();
        app = RuntimeEnvironment.getApplication();
    }

    StatusHandler startService() {
        service = Robolectric.buildService(StatusHandler.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        return service.get();
    }

    void deliver(int type, int confidence) {
        Intent intent = new Intent(app, StatusHandler.class);
        ActivityRecognitionResult result = new ActivityRecognitionResult(new DetectedActivity(type, confidence),
                System.currentTimeMillis(), SystemClock.elapsedRealtime());
        SafeParcelableSerializer.serializeToIntentExtra(result, intent,
                "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT");
        service.withIntent(intent).startCommand(0, 2);
        idleMainLooper();
    }

    /** Waits, for five seconds at most, for a Bluetooth thread to get there. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(10);
    }
}
