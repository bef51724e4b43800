package com.dradania.gshockplus.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;

import com.dradania.gshockplus.ble.client.GattClientService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the device does for the app under Robolectric: Bluetooth on, the permissions the user
 * granted, and GattClientService created for the app's bindService/startService calls (Robolectric
 * records those calls but creates no service itself).
 */
public final class Host {

    private static ServiceController<GattClientService> sService;
    private static int sStartId;

    private Host() {
    }

    /** A phone with Bluetooth on and the app's runtime permissions granted. */
    public static void prepareDevice() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_SMS, Manifest.permission.READ_CALENDAR);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Creates GattClientService (once) and hands its binder to every bindService of it. */
    public static GattClientService gattClientService() {
        if (sService == null || sService.get() == null) {
            Application app = RuntimeEnvironment.getApplication();
            sService = Robolectric.buildService(GattClientService.class).create();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, GattClientService.class), sService.get().onBind(null));
        }
        return sService.get();
    }

    /** Delivers the service starts the app asked for to GattClientService, then runs the looper. */
    public static void deliverServiceStarts() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null
                    && GattClientService.class.getName().equals(intent.getComponent().getClassName())) {
                gattClientService().onStartCommand(intent, 0, ++sStartId);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Ends the service, as the system does when the app is gone. */
    public static void reset() {
        if (sService != null) {
            sService.destroy();
            sService = null;
        }
        sStartId = 0;
    }
}
