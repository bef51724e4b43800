/*
 * Sends a configuration data set, read from app assets, to the watch over the convoy
 * characteristic one chunk at a time, and reports the outcome once to a listener. The static write
 * method builds an instance. Its constructor loads the version and data files and registers the
 * inner listener with the features service, and run then enables convoy notifications. From there
 * each GATT callback drives the next step through the State machine, and every chunk and the final
 * version record must be echoed back unchanged before the next is sent. Closing sends a status
 * request, disables notifications and then calls finish, which unregisters the listener and
 * notifies the caller.
 */
package com.dradania.gshockplus.ble.client;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.GshockplusConfig;
import com.dradania.gshockplus.util.FileReader;
import com.dradania.gshockplus.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 設定項目データを転送するクラスです。
 */
class ConfigParameterWriter {

    /**
     * 通信のタイムアウト時間(msec)です。
     */
    private static final int TIMEOUT = 5000;

    /**
     * 各データに対するリトライ回数です。
     */
    private static final int RETRY_COUNT = 3;

    /**
     * タイムアウトタスクのタグです。
     */
    private static final String TIMEOUT_TAG = "private/config_parameter_writer";

    /**
     * GATTクライアントサービスです。
     */
    private final GattClientService mGattClientService;

    /**
     * 拡張機能Gattサービスです。
     */
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;

    /**
     * 終了通知用リスナーです。
     */
    private final RemoteCasioWatchFeaturesService.IWriteConvoyDataListener mListener;

    /**
     * クライアントサービス制御用のリスナです。
     */
    private final RemoteWatchFeatureServiceListener mWatchFeaturesServiceListener
        = new RemoteWatchFeatureServiceListener();

    /**
     * 転送を終了したかどうかのフラグです。
     */
    private final AtomicBoolean mFinish = new AtomicBoolean(false);

    /**
     * 送信するバージョンのバイト配列です。
     */
    private final byte[] mVersion;

    /**
     * 送信するデータのリストです。
     */
    private final List<byte[]> mData;

    /**
     * 転送するデータの合計サイズです。
     */
    private final int mDataLength;

    /**
     * インスタンスを生成します。
     *
     * @param clientService GATTクライアントサービスのインスタンス
     * @param listener 終了通知用リスナー
     */
    private ConfigParameterWriter (final GattClientService clientService,
                                    final RemoteCasioWatchFeaturesService.IWriteConvoyDataListener listener) {
        mListener = listener;

        // The config supplies the asset paths. A null path makes the matching loader return null,
        // which run treats as failure.
        GshockplusApplicationBase application = (GshockplusApplicationBase) clientService.getApplication();
        GshockplusConfig config = application.getConfig();
        mVersion = loadVersion(application, config.mConfigParameterVersionFilePath);
        mData = loadData(application, config.mConfigParameterDataFilePath);
        if (mData == null) {
            mDataLength = 0;
        } else {
            // The total size sent in the initial data request is the sum of all chunk lengths; for
            // example, chunks of 16, 16 and 8 bytes give 40.
            int length = 0;
            for (byte[] d : mData) {
                length += d.length;
            }
            mDataLength = length;
        }

        mGattClientService = clientService;
        // If there is no features service, no listener is registered and run ends the transfer
        // with failure.
        mWatchFeaturesService = clientService.getCasioWatchFeaturesService();
        if (mWatchFeaturesService != null) {
            mWatchFeaturesService.addListener(mWatchFeaturesServiceListener);
        }
    }

    /**
     * 設定項目データを転送します。<br/>
     * 転送結果はlistenerで受信します。
     *
     * @param clientService GATTクライアントサービスのインスタンス
     * @param listener 終了通知用リスナー
     */
    public static void write(final GattClientService clientService
                                , final RemoteCasioWatchFeaturesService.IWriteConvoyDataListener listener) {
        // Progress comes only from GATT callbacks on the registered listener, so this returns
        // before the transfer ends.
        new ConfigParameterWriter(clientService, listener).run();
    }

    /**
     * 転送を終了します。
     *
     * @param success 成功の場合はtrue、失敗の場合はfalse
     */
    private void finish(final boolean success) {
        // getAndSet lets cleanup and the listener callback run at most once, even when a timeout,
        // an error callback and a normal close all reach this method.
        if (!mFinish.getAndSet(true)) {
            Log.d(Log.Tag.BLUETOOTH, "ConfigParameter finish() success=" + success);
            mGattClientService.cancel(TIMEOUT_TAG);
            if (mWatchFeaturesService != null) {
                mWatchFeaturesService.removeListener(mWatchFeaturesServiceListener);
            }
            mListener.onWriteConvoyData(success);
        }
    }

    /**
     * 転送処理を開始します。
     */
    private void run() {
        // If any input is missing, the transfer ends at once with failure and nothing is written
        // to the watch.
        if (mVersion == null || mData == null || mWatchFeaturesService == null) {
            finish(false);
            return;
        }
        // The state must be INIT before notifications are enabled, because onWriteConvoyCcc uses
        // it to choose between starting the request and finishing.
        mWatchFeaturesServiceListener.setState(State.INIT);
        mWatchFeaturesService.writeEnabledCasioConvoyNotification(true);
    }

    /**
     * 転送するデータのバージョンを読み込みます。<br/>
     *
     * @param context コンテキスト
     * @param filePath asset内のバージョンのファイルパス
     * @return バージョンのbyteデータ
     */
    private static byte[] loadVersion(final Context context, final String filePath) {
        if (filePath == null) {
            return null;
        }
        byte[] version = null;
        FileReader reader = null;
        try {
            reader = FileReader.createFromAssets(context, filePath);
            // Only the first line is read. It holds comma-separated signed decimal bytes, so
            // "1,2,3" gives {1,2,3}. An empty file leaves the result null.
            String line = reader.readLine();
            if (line != null) {
                String[] data = line.split(",");
                version = new byte[data.length];
                for (int i = 0; i < data.length; i++) {
                    version[i] = Byte.parseByte(data[i]);
                }
            }
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
            // After a read error the version is null, so run reports failure.
            version = null;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return version;
    }

    /**
     * 転送するデータを読み込みます。<br/>
     *
     * @param context コンテキスト
     * @param filePath asset内のデータのファイルパス
     * @return byte型データのリスト
     */
    private static List<byte[]> loadData(final Context context, final String filePath) {
        if (filePath == null) {
            return null;
        }
        FileReader reader = null;
        // Each parsed line becomes one chunk, kept in file order.
        List<byte[]> data = new ArrayList<>();
        try {
            reader = FileReader.createFromAssets(context, filePath);
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                // 行末の','を取り除く
                while (line.endsWith(",")) {
                    line = line.substring(0, line.length() - 1);
                }
                String[] fields = line.split(",");
                try {
                    byte[] value = new byte[fields.length];
                    for (int i = 0; i < fields.length; i++) {
                        // Integer.decode accepts decimal, 0x or # hex and leading-zero octal. The
                        // cast keeps the low 8 bits, so "0xFF" and "255" both become -1.
                        value[i] = (byte) (int) Integer.decode(fields[i]);
                    }
                    // A line is added only if all its fields parse. An empty line, whose single
                    // field is empty, is dropped whole, and later offsets are computed only from
                    // kept chunks.
                    data.add(value);
                } catch (NumberFormatException e) {
                    // 解析できない行は読み飛ばす
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
                }
            }
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
            // A read error discards any lines already parsed, so run reports failure.
            data = null;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return data;
    }

    /*
     * Gattサービスクライアントのコールバックを処理するリスナークラスです。
     */
    private class RemoteWatchFeatureServiceListener
            extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {

        /** データ転送中の状態遷移を表します。 */
        private State mState = null;
        /** データ転送結果を表します。 */
        private boolean mSuccess = false;
        /** 現在転送中のデータのインデックスです。 */
        private int mDataIndex = 0;
        /** 現在のデータでの失敗回数です。 */
        private int mFailedCount = 0;

        /*
         * タイムアウト時に実行されるタスクです。
         */
        private final Runnable mTimeoutTask = new Runnable() {
            @Override
            public void run() {
                // This runs when a step gets no reply within TIMEOUT ms and aborts the transfer
                // with failure.
                close(false);
            }
        };

        public void setState(final State state) {
            mState = state;
        }

        @Override
        public void onWriteConvoyCcc(final int status) {
            // With CLOSE set, a later notification in onChangedConvoy matches no branch.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mState = State.CLOSE; // CCCD書き込みのエラー時にデータ完了コマンドを送信しない
                finish(false);
                return;
            }

            // This callback comes twice per transfer. In INIT it follows enabling notifications
            // and starts the request with status 0, type 4 and the total length, arming the
            // timeout for the watch's first reply. In CLOSE it follows disabling and finishes with
            // the recorded result.
            if (mState == State.INIT) {
                setTimeoutTask();
                mWatchFeaturesService.
                        writeCasioDataRequestSP(
                                (byte) 0,
                                (byte) 4,
                                mDataLength);
            } else if (mState == State.CLOSE) {
                finish(mSuccess);
            }
        }

        @Override
        public void onWriteDataRequestSP(final int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mState = State.CLOSE; // SPコマンドのエラー時にCCCD無効化コマンドを送信しない
                finish(false);
                return;
            }

            // In CLOSE this is the reply to close's status request, so notifications are disabled
            // next, and that reply leads to finish. After the start request nothing is done,
            // because the watch's notification drives the next step.
            if (mState == State.CLOSE) {
                mWatchFeaturesService.writeEnabledCasioConvoyNotification(false);
            }
        }

        @Override
        public void onWriteConvoy(final int status) {
            // Success needs no action here, since progress waits for the echo in onChangedConvoy.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mState = State.CLOSE; // 書込みのエラー時にCCCD無効化コマンドを送信しない
                finish(false);
                return;
            }
        }

        @Override
        public void onChangedConvoy(final byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "ConfigParameter onChangedConvoy() state=" + mState
                    + ", value=" + Arrays.toString(value));
            // Any notification stops the pending timeout. writeConvoy arms a new one for the next
            // step.
            mGattClientService.cancel(TIMEOUT_TAG);
            if (mState == State.INIT) {
                // If the watch already holds the same version record, no data is sent.
                // close(false) sends the abort status, yet finish later reports success because
                // mSuccess is set.
                if (Arrays.equals(value, getVersionValue())) {
                    mSuccess = true;
                    close(false);
                    return;
                }
                // Otherwise the transfer starts at chunk 0 with the failure count reset.
                mState = State.WRITE_DATA;
                mDataIndex = 0;
                mFailedCount = 0;

                writeConvoy();
                return;
            } else if (mState == State.WRITE_DATA) {
                // An echo equal to the sent frame advances to the next chunk. A mismatch resends
                // the same chunk, and the third mismatch in a row for one chunk aborts: counts 1
                // and 2 retry, count 3 closes.
                if (Arrays.equals(value, getDataValue(mDataIndex))) {
                    mDataIndex++;
                    mFailedCount = 0;
                    writeConvoy();
                } else {
                    mFailedCount++;
                    if (mFailedCount < RETRY_COUNT) {
                        writeConvoy();
                    } else {
                        close(false);
                    }
                }
                return;
            } else if (mState == State.WRITE_VERSION) {
                if (Arrays.equals(value, getVersionValue())) {
                    mSuccess = true;
                    close(true);
                    return;
                }
                // A mismatch on the version record resends it, because mDataIndex is still past
                // the last chunk and writeConvoy therefore picks the version again.
                mFailedCount++;
                if (mFailedCount < RETRY_COUNT) {
                    writeConvoy();
                } else {
                    close(false);
                }
                return;
            }
        }

        private void writeConvoy() {
            setTimeoutTask();
            // getDataValue returns null once every chunk has been confirmed, which switches the
            // writer to sending the version record.
            byte[] data = getDataValue(mDataIndex);
            Log.d(Log.Tag.BLUETOOTH, "ConfigParameter writeConvoy() data=" + Arrays.toString(data));
            if (data == null) {
                mState = State.WRITE_VERSION;
                mWatchFeaturesService.writeCasioConvoy(getVersionValue());
            } else {
                mWatchFeaturesService.writeCasioConvoy(data);
            }
        }

        private byte[] getVersionValue() {
            // The version record is 0x01 followed by the version bytes, so {1,2,3} becomes
            // {0x01,1,2,3}.
            byte[] data = new byte[mVersion.length + 1];
            System.arraycopy(mVersion, 0, data, 1, mVersion.length);
            data[0] = 0x01;
            return data;
        }

        private byte[] getDataValue(final int index) {
            if (index < 0 || mData.size() <= index) {
                return null;
            }
            // The offset is the sum of all earlier chunk lengths. With chunks of 16, 16 and 8
            // bytes, index 2 gets offset 32 and header {0x00, 0x20, 0x00, 0x08}.
            int offset = 0;
            for (int i = 0; i < index; i++) {
                offset += mData.get(i).length;
            }
            byte[] data = mData.get(index);
            byte[] reqParam = new byte[data.length + 4];
            System.arraycopy(data, 0, reqParam, 4, data.length);

            reqParam[0] = 0x00; // 設定項目固定
            // The offset is written low byte first, so offset 300 gives 0x2C then 0x01.
            reqParam[1] = (byte) (offset & 0xFF); // オフセット(LEint)
            reqParam[2] = (byte) (offset >>> 8 & 0xFF);
            // The size byte holds only the low 8 bits of the chunk length.
            reqParam[3] = (byte) (data.length & 0xFF); // データサイズ
            return reqParam;
        }

        private void close(final boolean success) {
            // 成功時は完了(4)、失敗時は中断(3)を通知する
            final byte status = success
                    ? (byte) 4
                    : (byte) 3;
            // CLOSE is set before the request, so its write callback disables notifications and
            // the CCC callback then calls finish.
            mState = State.CLOSE;
            mWatchFeaturesService.writeCasioDataRequestSP(
                    status,
                    (byte) 4,
                    0);
        }

        private void setTimeoutTask() {
            // Every step uses the same tag, so cancel(TIMEOUT_TAG) in onChangedConvoy and in
            // finish stops whichever task is pending.
            mGattClientService.schedule(TIMEOUT_TAG, mTimeoutTask, TIMEOUT);
        }
    }

    /**
     * INIT covers enabling notifications and the version check, WRITE_DATA covers sending chunks,
     * WRITE_VERSION covers the closing version record, and CLOSE covers the status request and
     * disabling notifications.
     */
    private enum State {
        INIT,
        WRITE_DATA, WRITE_VERSION, CLOSE,
    }
}
