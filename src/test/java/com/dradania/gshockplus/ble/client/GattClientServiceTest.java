package com.dradania.gshockplus.ble.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.dradania.gshockplus.application.GshockplusApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class GattClientServiceTest {

    /**
     * The service is created under the manifest's Application, a screen binds it through
     * GattClientService.bindService and gets the running instance, and it is destroyed again
     * with time sync never enabled (GTSClock.terminate used to throw there).
     */
    @Test
    public void startsBindsAndStopsUnderTheApplication() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof GshockplusApplication);

        ServiceController<GattClientService> controller = Robolectric.buildService(GattClientService.class).create();
        GattClientService service = controller.get();
        assertNotNull(service.getCountryJudgmentServer());

        IBinder binder = service.onBind(new Intent(app, GattClientService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GattClientService.class), binder);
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

        controller.destroy();
    }
}
