package com.dradania.gshockplus.ble.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;
import com.dradania.gshockplus.util.GshockplusUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteCasioAlertNotificationServiceTest {

    /**
     * A New Alert reaches the watch's characteristic as category, count and the UTF-8 text, cut
     * to 18 bytes without splitting a character ("A" + six 3-byte characters is 19 bytes).
     */
    @Test
    public void newAlertReachesTheCharacteristicAsCategoryCountAndText() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);

        BluetoothGattService ans = new BluetoothGattService(GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE.getUuid(),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ans.addCharacteristic(new BluetoothGattCharacteristic(GattUuid.NEW_ALERT.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));

        final BluetoothGattWrapper[] wrapper = new BluetoothGattWrapper[1];
        BluetoothGatt gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
                .connectGatt(app, false, new BluetoothGattCallback() {
                    @Override
                    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                        wrapper[0].onCharacteristicWrite(c);
                    }
                });
        shadowOf(gatt).addDiscoverableService(ans);
        gatt.discoverServices();
        wrapper[0] = BluetoothGattWrapper.newInstance(gatt);

        new RemoteCasioAlertNotificationService(wrapper[0], GshockplusUtil.DeviceType.GMIX_GBA_400)
                .writeNewAlert((byte) 5, (byte) 1, "A山田太郎さん");

        for (int i = 0; i < 250 && shadowOf(gatt).getLatestWrittenBytes() == null; i++) {
            Thread.sleep(20);
        }
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(new byte[] { 5, 1 });
        expected.write("A山田太郎さ".getBytes(StandardCharsets.UTF_8));
        assertNotNull(shadowOf(gatt).getLatestWrittenBytes());
        assertArrayEquals(expected.toByteArray(), shadowOf(gatt).getLatestWrittenBytes());
        wrapper[0].close();
    }
}
