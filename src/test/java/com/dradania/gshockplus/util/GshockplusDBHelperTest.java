/*
 * Robolectric test that saves a mail account through the app's database helper, sets a newest-data
 * value of 42 for it, then saves an edited copy whose newest-data is -1, and reads the account
 * back. It checks the password, description, server settings and flags, that 42 survived the edit,
 * and that one row remains. ANDROID_ID is fixed before the helper is fetched, and the helper is
 * closed after each test.
 */
package com.dradania.gshockplus.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.application.MailAccountInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GshockplusDBHelperTest {
    private GshockplusApplication mApp;
    private GshockplusDBHelper mDb;

    @Before
    public void setUp() {
        mApp = (GshockplusApplication) RuntimeEnvironment.getApplication();
        // The mail password is encrypted with the device's ANDROID_ID.
        Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // Fetched after ANDROID_ID is set, so saving and reading in this test use the same fixed
        // id.
        mDb = mApp.getDBHelper();
    }

    @After
    public void tearDown() {
        mDb.close();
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
        // Only the stored row holds 42, so the edit below must not overwrite it.
        mDb.updateNewestDataMailAccount("user@example.com", 42);

        // Editing the account without a newest-data value (-1) keeps the stored one.
        MailAccountInfo edited = new MailAccountInfo(account);
        edited.setDescription("work");
        edited.setNewestData(-1);
        mDb.insertOrUpdateMailAccountInfo(edited);

        MailAccountInfo read = mDb.getMailAccountInfo("user@example.com");
        // Read back through the helper, so the password round-trips through the ANDROID_ID-based
        // encryption.
        assertEquals("secret", read.getAccountPassword());
        assertEquals("work", read.getDescription());
        assertEquals(993, read.getServerPort());
        assertTrue(read.getUseSSL() && read.isImap() && read.isEnabled());
        assertEquals(42, read.getNewestData());
        // One row after two saves with the same address, so the edit updated the account rather
        // than adding one.
        assertEquals(1, mDb.getMailAccountInfoList().size());
    }
}
