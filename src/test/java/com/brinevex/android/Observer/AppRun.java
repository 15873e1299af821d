package com.brinevex.android.Observer;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.SystemClock;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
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
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    ServiceController<StatusHandler> service;
    ActivityRecognitionClient client;
    private MockedStatic<ActivityRecognition> recognition;

    @Before
    public void resetAppState() throws Exception {
        // Robolectric does not reset the app's static fields between tests.
        StatusHandler.msgMain = null;
        StatusHandler.msgSpare = null;
        StatusHandler.mustAppTurnOffBt = false;
        StatusHandler.isStartButtonPressed = true;
        StatusHandler.isReceiverRegistered = false;
        StatusHandler.justRestarted = false;
        privateField("SpecificSpeed").set(null, false);
        privateField("btOnThread").set(null, null);
        privateField("btOffThread").set(null, null);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void closeRecognition() {
        if (recognition != null) recognition.close();
    }

    /** From here on the app's activity-recognition client is a mock that records its calls. */
    void recordRequests() {
        client = Mockito.mock(ActivityRecognitionClient.class);
        recognition = Mockito.mockStatic(ActivityRecognition.class, call -> client);
    }

    static Field privateField(String name) throws NoSuchFieldException {
        Field field = StatusHandler.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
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

    /** Waits, for five seconds at most, for the Bluetooth thread to get there, then for it to end. */
    static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(10);
        for (String name : new String[] {"btOnThread", "btOffThread"}) {
            Thread thread = (Thread) privateField(name).get(null);
            if (thread != null) thread.join(5000);
        }
    }
}
