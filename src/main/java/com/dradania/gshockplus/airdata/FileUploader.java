/*
 * Replaces the on-device DST and city data files with a newer set fetched from an S3 bucket, off
 * the main thread. uploadAsync checks the preference, queues update on a single-thread executor,
 * and posts the result to the listener through a main-looper Handler. update downloads VERSION
 * first and returns SUCCESS_NO_UPDATE when the server version equals the app's. Otherwise it
 * downloads each file from getSortFiles() into a tmp folder, validates each one, and cross-checks
 * the Ramadan periods against the rules. Then, under the application's DST file lock, it deletes
 * the live files and renames the temp ones into place, while an AWSTransferListener releasing a
 * CountDownLatch turns each S3 transfer into a blocking wait.
 */
package com.dradania.gshockplus.airdata;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.dradania.gshockplus.application.CityInfo;
import com.dradania.gshockplus.application.DstRamadan;
import com.dradania.gshockplus.application.DstRules;
import com.dradania.gshockplus.application.DstSelections;
import com.dradania.gshockplus.application.DstVersion;
import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.FileReader;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class FileUploader {
    /**
     * Scratch subfolder under the DST rule directory; update wipes and recreates it on every run,
     * so nothing in it carries over between updates.
     */
    private static final String OUTPUT_TEMP_FOLDER_NAME = "tmp";
    /**
     * Single worker thread: updates queued by several uploadAsync calls run one after another in
     * submission order, never in parallel over the same tmp folder.
     */
    private final ExecutorService mExecutor;
    private static final FileUploader INSTANCE = new FileUploader();
    /**
     * Upper bound for each latch wait in update: 20 seconds, i.e. 20000 ms.
     */
    private static final long TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(20);
    private boolean mIsAWSS3DownloadSuccessed = false;
    private FileUploader() {
        mExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * When timezone data updates are disabled in preferences, the listener gets FAILED at once on
     * the caller's thread instead of through the main looper.
     */
    public static void uploadAsync(final Context aContext,
                                   final IOnFileUploadedListener aListener) {
        if (GshockplusPrefs.isUpdateTimezoneDataEnabled(aContext)) {
            INSTANCE.run(
                    (GshockplusApplicationBase)aContext.getApplicationContext(),
                    aListener,
                    new Handler(Looper.getMainLooper()));
        } else {
            aListener.onFileUploaded(Result.FAILED);
        }
    }

    private void run(final GshockplusApplicationBase aApplication,
                     final IOnFileUploadedListener aListener,
                     final Handler aHandler) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Starts as FAILED so that if update throws, for example the RuntimeException for
                // an unchecked file kind, the finally block still reports FAILED; the exception
                // itself still propagates on the worker thread.
                Result result = Result.FAILED;
                try {
                    result = update(aApplication);
                } finally {
                    final Result fResult = result;
                    // Posting to the main-looper Handler puts the listener call on the UI thread
                    // for every queued update.
                    aHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (aListener != null) {
                                aListener.onFileUploaded(fResult);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs on the executor thread and can block it for up to 20 s per file. It returns FAILED on a
     * timeout, transfer failure, bad content or failed rename, and the tmp folder is then left as
     * is until the next run clears it.
     */
    private Result update(final GshockplusApplicationBase aBase) {
        // 現在の時間を出力
        Log.d(Log.Tag.OTHER, "[ACCS] " + AirDataConfig.toTimeString(
                TimeCorrectInfo.getInstance().currentTimeMillis(), AirDataConfig.TIMEZONE_UTC));

        // 出力先となるフォルダを削除
        final File fOutputTempFolder = new File(AirDataConfig.getDstRuleDir(aBase), OUTPUT_TEMP_FOLDER_NAME);
        // Clears leftovers of a previous run so validation never sees a stale file.
        deleteFile(fOutputTempFolder);
        fOutputTempFolder.mkdirs();

        final DstVersion fCurrentVersion = aBase.getDstVersion();

        // VERSION ファイルの一時保存先
        File fVersionOutput = new File(fOutputTempFolder, AirDataConfig.DstFile.VERSION.getFileName());
        // A count of 1: the first terminal callback (COMPLETED, CANCELED or FAILED) releases the
        // wait.
        CountDownLatch versionLatch = new CountDownLatch(1);
        final AWSTransferListener transferListener = new AWSTransferListener(versionLatch);
        setAWSSDownloadResult(false);

        // VERSIONだけ先にダウンロード
        Log.d(Log.Tag.OTHER, "updateDstRule version check key="+AirDataConfig.DstFile.VERSION.getAWSS3DownloadKey()+", bucket="+AirDataConfig.DstFile.getAWSS3Bucket());
        // TransferUtility.download only starts the transfer; the latch wait below turns it into a
        // blocking step.
        mDownloader.download(aBase, AirDataConfig.DstFile.VERSION.getAWSS3DownloadKey(),
                AirDataConfig.DstFile.getAWSS3Bucket(),
                fVersionOutput,
                transferListener);

        try {
            // The await result is ignored, so a timeout, a callback and an interrupt all fall
            // through to the same check of the listener's mIsSuccessed.
            versionLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // シャットダウン要求が出た
            e.printStackTrace();
        }

        if(false == transferListener.mIsSuccessed){
            return Result.FAILED;
        }

        // A negative value marks an invalid VERSION file. Only equality stops the update: server
        // 12 with app 12 returns SUCCESS_NO_UPDATE, while server 13 or 11 with app 12 goes on to
        // fetch the full set.
        final int fServerVersion = DstVersion.checkDstVersionFile(fVersionOutput);
        if (fServerVersion < 0) {
            return Result.FAILED;
        }
        if (fServerVersion == fCurrentVersion.getAppVersion()) {
            Log.d(Log.Tag.OTHER, "[VALD] no update cloud-app ver=" + fServerVersion);
            return Result.SUCCESS_NO_UPDATE;
        }
        // Removed so that the temp folder holds only what the loop below writes.
        deleteFile(fVersionOutput);

        // A null selection path in the app config skips the SELECTION file in both the download
        // loop and the move loop.
        final boolean fIsEnabledDstSelectionFile = aBase.getConfig().mDstSelectionFilePath != null;

        // getSortFiles() の順に確認
        for (AirDataConfig.DstFile fDstFile : AirDataConfig.DstFile.getSortFiles()) {
            // DST選択データ用ファイルが有効でなければ、個別判定
            if(fDstFile == AirDataConfig.DstFile.SELECTION && !fIsEnabledDstSelectionFile){
                continue;
            }
            // ファイルパスを選択
            File fOutput = new File(fOutputTempFolder, fDstFile.getFileName());

            // A fresh latch and listener per file, because a CountDownLatch cannot be reset and a
            // reused listener would keep an earlier success.
            CountDownLatch latch = new CountDownLatch(1);
            final AWSTransferListener transferListener2 = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);


            Log.d(Log.Tag.OTHER, "updateDstRule file="+fDstFile+", key="+fDstFile.getAWSS3DownloadKey()+", bucket="+AirDataConfig.DstFile.getAWSS3Bucket());
            mDownloader.download(aBase, fDstFile.getAWSS3DownloadKey(),
                    AirDataConfig.DstFile.getAWSS3Bucket(),
                    fOutput,
                    transferListener2);

            // After the wait the transfer must have completed; each file's content check below then
            // decides whether to go on.
            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // シャットダウン要求が出た
                e.printStackTrace();
            }
            // Any failed or timed-out file aborts the whole update while the live files are still
            // untouched.
            if(false == transferListener2.mIsSuccessed){
                return Result.FAILED;
            }

            // ファイル整合性チェック
            if (fDstFile == AirDataConfig.DstFile.CITY_HT) {
                if (!CityInfo.Loader.checkCityHtFile(fOutput)) {
                    return Result.FAILED;
                }
            } else if (fDstFile == AirDataConfig.DstFile.CITY_HTADD) {
                if(!CityInfo.Loader.checkCityHtAddFile(fOutput)){
                    return Result.FAILED;
                }
            } else if (fDstFile == AirDataConfig.DstFile.CITY_WT) {
                if (!CityInfo.Loader.checkCityWtFile(fOutput)) {
                    return Result.FAILED;
                }
            } else if (fDstFile == AirDataConfig.DstFile.RULE) {
                if (!DstRules.checkDstRuleFile(fOutput)) {
                    return Result.FAILED;
                }
            } else if (fDstFile == AirDataConfig.DstFile.SELECTION) {
                if (!DstSelections.checkDstSlectionFile(fOutput)) {
                    return Result.FAILED;
                }
            } else if (fDstFile == AirDataConfig.DstFile.RAMADAN) {
                if (!DstRamadan.checkDstRamadanFile(fOutput)) {
                    return Result.FAILED;
                }
            } else if (fDstFile == AirDataConfig.DstFile.VERSION) {
                if (DstVersion.checkDstVersionFile(fOutput) < 0) {
                    return Result.FAILED;
                }
            } else {
                // Unknown kinds throw instead of passing unchecked; run reports this to the
                // listener as FAILED.
                throw new RuntimeException("uncheck file. file=" + fDstFile);
            }
        }

        // DST 整合性チェック
        final DstRules fDstRules = DstRules.loadDstRulesFromFile(aBase, new File(fOutputTempFolder, AirDataConfig.DstFile.RULE.getFileName()));
        final DstRamadan fDstRamadan = DstRamadan.loadDstRamadanFromFile(aBase, new File(fOutputTempFolder, AirDataConfig.DstFile.RAMADAN.getFileName()));
        // A Ramadan period that does not fit the newly loaded rules keeps the current files in
        // place.
        if (!fDstRamadan.checkDstRamadanPeriod(fDstRules)) {
            return Result.FAILED;
        }

        // 全ファイル取得成功なので、ファイル移動処理。
        // ファイルにアクセスしないようにロックを取る
        synchronized (aBase.getDstFileLockObject()) {
            // ファイル削除
            for (AirDataConfig.DstFile fDstFile : AirDataConfig.DstFile.getSortFiles()) {
                // Deletes every kind, SELECTION included even when it is disabled and not
                // installed again.
                deleteFile(fDstFile.getFile(aBase));
            }
            // ファイル移動
            for (AirDataConfig.DstFile fDstFile : AirDataConfig.DstFile.getSortFiles()) {
                // DST選択データ用ファイルが有効でなければ、個別判定
                if(fDstFile == AirDataConfig.DstFile.SELECTION && !fIsEnabledDstSelectionFile){
                    continue;
                }
                // テンポラリのフォルダから最終の保存場所にファイルの移動
                if(!new File(fOutputTempFolder, fDstFile.getFileName())
                        .renameTo(fDstFile.getFile(aBase))){
                    Log.w(Log.Tag.FILE, "failed to rename " + fDstFile.getFileName());
                    return Result.FAILED;
                }
            }
        }

        // データ更新して取得後の処理
        aBase.onReplaceDstFile();
        // 更新後ver表示
        Log.d(Log.Tag.OTHER, "[ADEF] new app-ver=" + aBase.getDstVersion().getAppVersion());
        // 成功
        return Result.SUCCESS_UPDATE;
    }
    /**
     * Deletes the whole DST rule directory, tmp folder included, then calls onReplaceDstFile so
     * the application sees the removal; the cast requires the application context to be a
     * GshockplusApplicationBase.
     */
    public static void deleteAllData(Context context) {
        Log.d(Log.Tag.OTHER, "FileUploader.deleteAllData()");
        // DST周りのファイルを削除
        final File fBaseFolder = AirDataConfig.getDstRuleDir(context);
        deleteFile(fBaseFolder);
        ((GshockplusApplicationBase)context.getApplicationContext()).onReplaceDstFile();
    }

    /**
     * Depth-first: a directory's children go before the directory itself, because File.delete
     * fails on a non-empty directory. Missing paths are ignored and delete results are not
     * checked.
     */
    private static void deleteFile(File aFile) {
        if (!aFile.exists()) return;
        if (aFile.isFile()) {
            aFile.delete();
        } else if (aFile.isDirectory()) {
            File[] fFiles = aFile.listFiles();
            for (File fFile : fFiles) {
                deleteFile(fFile);
            }
            aFile.delete();
        }
    }

    private final Downloader mDownloader = new Downloader();

    private void setAWSSDownloadResult(boolean bool){
        this.mIsAWSS3DownloadSuccessed = bool;
    }

    private boolean isAWSSS3DownloadSuccessed(){
        return this.mIsAWSS3DownloadSuccessed;
    }

    /**
     * Offers a blocking HTTP copy into a file and an S3 transfer started through TransferUtility;
     * the stream fields are per-instance state shared by connect, the copy loop and close.
     */
    private static class Downloader {
        private static final int BUFFER_SIZE = 1024;
        /**
         * Connect timeout 30000 ms; the read timeout of 5000 ms applies to each read call.
         */
        private static final int TIMEOUT_CONNECT = 30 * 1000;
        private static final int TIMEOUT_READ = 5 * 1000;

        private FileOutputStream mFileOutputStream = null;
        private BufferedInputStream mBufferedInputStream = null;
        private final byte mBuffer[] = new byte[BUFFER_SIZE];
        public Downloader() {
        }
        /**
         * Returns false only on IOException; it also returns true when connect left no input
         * stream. Streams are closed in finally either way.
         */
        public boolean download(String aUrl, File aOutput) {
            Log.d(Log.Tag.FILE, "download() url   =" + aUrl);
            Log.d(Log.Tag.FILE, "download() output=" + aOutput);
            try {
                connect(aUrl, aOutput);

                if(mBufferedInputStream !=null) {
                    int len;
                    // Copies in chunks of at most 1024 bytes until read returns -1 at end of
                    // stream.
                    while ((len = mBufferedInputStream.read(mBuffer)) != -1) {
                        mFileOutputStream.write(mBuffer, 0, len);
                    }
                }else{
                    Log.d(Log.Tag.FILE, "bufferedInputStream is null");
                }
            } catch (IOException e) {
                Log.w(Log.Tag.FILE, "catch:" + e.toString(), e);
                Log.d(Log.Tag.OTHER, "[DWLD] " + aOutput.getName() + ", Failed");
                return false;
            } finally {
                try {
                    close();
                } catch (IOException e) {
                    Log.w(Log.Tag.FILE, "catch:" + e.toString(), e);
                }
            }


            // 3: デバッグレベル
            if (Log.isLoggable(3)) {
                // At debug level 3 the downloaded file is echoed to the log line by line.
                readFile(aOutput);
            }
            Log.d(Log.Tag.OTHER, "[DWLD] " + aOutput.getName() + ", Success");
            return true;
        }

        /**
         * Returns at once; the outcome arrives only through the listener's callbacks.
         */
        public void download(final Context context, final String s3Key, final String s3Bucket, final File aOutput, TransferListener listener) {

            TransferUtility transferUtility = AWSS3Util.getTransferUtility(context);

            TransferObserver downloadObserver =
                    transferUtility.download(s3Bucket, s3Key, aOutput);
            downloadObserver.setTransferListener(listener);
        }

        /**
         * The input stream is opened before the FileOutputStream, so a failing connection leaves
         * an existing output file untouched.
         */
        private void connect(String aUrl, File aOutput) throws IOException {
            URL fUrl = new URL(aUrl);
            URLConnection con = fUrl.openConnection();
            con.setReadTimeout(TIMEOUT_READ);
            con.setConnectTimeout(TIMEOUT_CONNECT);

            InputStream inputStream = con.getInputStream();
            mBufferedInputStream = new BufferedInputStream(inputStream, BUFFER_SIZE);
            mFileOutputStream = new FileOutputStream(aOutput);
        }

        /**
         * Flushes before closing and nulls each field, so a second call does nothing and the next
         * download starts without stale streams.
         */
        private void close() throws IOException {
            if (mFileOutputStream != null) {
                mFileOutputStream.flush();
                mFileOutputStream.close();
                mFileOutputStream = null;
            }
            if (mBufferedInputStream != null) {
                mBufferedInputStream.close();
                mBufferedInputStream = null;
            }
        }

        /**
         * An IOException while reading is logged and ends the dump; the reader is closed in
         * finally.
         */
        private void readFile(File file) {
            Log.d(Log.Tag.FILE, "read file=" + file);
            FileReader fileReader = null;
            try {
                fileReader = FileReader.createFromFile(file);
                String line;
                while ((line = fileReader.readLine()) != null) {
                    Log.d(Log.Tag.FILE, "  [" + line + "]");
                }
            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "catch:" + e.toString(), e);
            } finally {
                if (fileReader != null) fileReader.close();
            }
        }
    }

    public enum Result {
        SUCCESS_NO_UPDATE,
        SUCCESS_UPDATE,
        FAILED,
    }

    /**
     * Called on the main thread for queued updates, or directly on the caller's thread when
     * updates are disabled.
     */
    public interface IOnFileUploadedListener {
        void onFileUploaded(Result aResult);
    }

    /**
     * An inner, not static, class so it can call setAWSSDownloadResult on the enclosing uploader.
     */
    private class AWSTransferListener implements TransferListener{

        private CountDownLatch mLatck;
        /**
         * Volatile because transfer callbacks set it on another thread while update reads it on
         * the executor thread after the latch wait.
         */
        private volatile boolean mIsSuccessed = false;

        public AWSTransferListener(CountDownLatch latck){
            mLatck = latck;
        }

        @Override
        public void onStateChanged(int id, TransferState state) {
            // Only terminal states release the latch. CANCELED and FAILED release it early so
            // update does not wait the full 20 s, and they leave mIsSuccessed false; other states
            // fall through.
            switch (state){
                case COMPLETED:
                    mIsSuccessed = true;
                    setAWSSDownloadResult(true);
                    mLatck.countDown();
                    break;
                case CANCELED:
                case FAILED:
                    setAWSSDownloadResult(false);
                    mLatck.countDown();
                    break;
            }
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) { }

        /**
         * Errors reported only here do not release the latch, so the wait then ends at the timeout
         * and the file counts as failed.
         */
        @Override
        public void onError(int id, Exception ex) { }
    }

}
