package com.dradania.gshockplus.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.database.Cursor;
import android.provider.Settings;

import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.application.MailAccountInfo;
import com.dradania.gshockplus.application.WatchInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GshockplusDBHelperTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    private GshockplusApplication mApp;
    private GshockplusDBHelper mDb;

    @Before
    public void setUp() {
        mApp = (GshockplusApplication) RuntimeEnvironment.getApplication();
        // The mail password is encrypted with the device's ANDROID_ID.
        Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        mDb = mApp.getDBHelper();
    }

    @After
    public void tearDown() {
        mDb.close();
    }

    private WatchInfo pairWatch() {
        WatchInfo watch = new WatchInfo(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS), "GBA-400");
        watch.setName("My watch");
        watch.setWTCityList(Arrays.asList("Tokyo, Japan", "London, UK"));
        watch.setFavoriteWTCity("London, UK", true);
        assertTrue(mDb.insertOrUpdatePairedWatchInfo(watch));
        return watch;
    }

    @Test
    public void pairedWatchIsStoredAndReadBack() {
        pairWatch();

        List<WatchInfo> watches = mDb.getPairedWatchInfoList();
        assertEquals(1, watches.size());
        WatchInfo read = watches.get(0);
        assertEquals(ADDRESS, read.getDevice().getAddress());
        assertEquals("GBA-400", read.getDeviceName());
        assertEquals("My watch", read.getName());
        assertEquals(Arrays.asList("Tokyo, Japan", "London, UK"), read.getWTCityList().subList(0, 2));
        assertTrue(read.isFavoriteWTCity("London, UK"));
    }

    @Test
    public void mailAccountIsStoredWithItsPasswordAndKeepsNewestDataWhenUnset() {
        MailAccountInfo account = new MailAccountInfo();
        account.setAddress("user@example.com");
        account.setAccountName("user");
        account.setAccountPassword("secret");
        account.setServerName("127.0.0.1");
        account.setServerPort(993);
        account.setUseSSL(true);
        account.setIsImap(true);
        account.setIsEnabled(true);
        mDb.insertOrUpdateMailAccountInfo(account);
        mDb.updateNewestDataMailAccount("user@example.com", 42);

        // Editing the account without a newest-data value (-1) keeps the stored one.
        MailAccountInfo edited = new MailAccountInfo(account);
        edited.setDescription("work");
        edited.setNewestData(-1);
        mDb.insertOrUpdateMailAccountInfo(edited);

        MailAccountInfo read = mDb.getMailAccountInfo("user@example.com");
        assertEquals("secret", read.getAccountPassword());
        assertEquals("work", read.getDescription());
        assertEquals(993, read.getServerPort());
        assertTrue(read.getUseSSL() && read.isImap() && read.isEnabled());
        assertEquals(42, read.getNewestData());
        assertEquals(1, mDb.getMailAccountInfoList().size());
    }

    /** The sibling app sees this app's paired watches through the provider, as the model guide reads them. */
    @Test
    public void providerListsThePairedWatches() {
        pairWatch();
        Robolectric.setupContentProvider(GshockplusContentProvider.class,
                GshockplusContentProvider.getGBA400PlusPairedWatchUri(mApp).getAuthority());

        Cursor cursor = mApp.getContentResolver().query(
                GshockplusContentProvider.getGBA400PlusPairedWatchUri(mApp), null, null, null, null);
        try {
            assertTrue(cursor.moveToNext());
            assertEquals("GBA-400", cursor.getString(cursor.getColumnIndex("device_name")));
            assertEquals(-1, cursor.getInt(cursor.getColumnIndex("auto_connect_time")));
        } finally {
            cursor.close();
        }
    }
}
