package com.dradania.gshockplus.airdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dradania.gshockplus.application.GshockplusApplicationBase;

import com.dradania.gshockplus.testing.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The DST data update: FileUploader downloads the set from the (local) S3 bucket, checks it, and
 * swaps it in for the files the application reads.
 */
@RunWith(RobolectricTestRunner.class)
public class FileUploaderTest {
    @Rule
    public TemporaryFolder mBuckets = new TemporaryFolder();

    private GshockplusApplicationBase mApp;
    private File mDstRule;

    @Before
    public void setUp() throws IOException {
        mApp = (GshockplusApplicationBase) RuntimeEnvironment.getApplication();
        // The server set: the app's own data, an added city list, and a newer version.
        mDstRule = Host.dstBucket(mBuckets.getRoot());
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    @Test
    public void downloadReplacesTheDstFilesTheAppReads() throws InterruptedException {
        assertEquals(1, mApp.getDstVersion().getAppVersion());

        assertEquals(FileUploader.Result.SUCCESS_UPDATE, upload());

        assertEquals(2, mApp.getDstVersion().getAppVersion());
        assertTrue(mApp.getDstVersion().isUseDownloadFile());
        assertTrue(AirDataConfig.DstFile.CITY_HTADD.getFile(mApp).isFile());
    }

    @Test
    public void missingServerFileKeepsTheCurrentData() throws InterruptedException {
        assertTrue(new File(mDstRule, "dst_rule.txt").delete());

        assertEquals(FileUploader.Result.FAILED, upload());

        assertEquals(1, mApp.getDstVersion().getAppVersion());
        assertFalse(AirDataConfig.DstFile.VERSION.getFile(mApp).exists());
    }

    /** Runs the upload, letting the main looper deliver the transfer states and the result. */
    private FileUploader.Result upload() throws InterruptedException {
        final AtomicReference<FileUploader.Result> result = new AtomicReference<>();
        FileUploader.uploadAsync(mApp, result::set);
        long end = System.currentTimeMillis() + 60_000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return result.get();
    }
}
