package com.dradania.gshockplus.ble.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class GattClientServiceTest {

    /**
     * The service is created under the manifest's Application, a screen binds it through
     * GattClientService.bindService and gets the running instance, and it is destroyed again
     * with time sync never enabled.
     */
    @Test
    public void startsBindsAndStopsUnderTheApplication() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof GshockplusApplication);

        GattClientService service = Host.gattClientService();
        assertNotNull(service.getCountryJudgmentServer());

        final GattClientService[] bound = new GattClientService[1];
        GattClientService.bindService(app, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = ((GattClientService.LocalBinder) service).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(service, bound[0]);

        Host.reset();
    }

    /**
     * On a phone without Bluetooth onCreate returns early, and onDestroy must not touch what it
     * never set up.
     */
    @Test
    public void createdAndDestroyedWithoutBluetooth() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);

        ServiceController<GattClientService> service =
                Robolectric.buildService(GattClientService.class).create();
        assertNull(service.get().getCountryJudgmentServer());
        service.destroy();
    }
}
