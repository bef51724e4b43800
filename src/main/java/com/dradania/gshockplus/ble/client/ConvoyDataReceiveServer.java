/*
 * Receives one block of data from the watch over BLE, driven by a small state machine: WAIT is
 * idle, TRANS is a transfer in progress, and CLOSED is terminal. startDataTransfer records the
 * data type, enables notifications and writes a start command (0) to DataRequestSP. Chunks from
 * the convoy notification are then copied into a buffer whose size comes either from the type's
 * fixed size or from the watch's DRSP indication. An end command (4) checks that the buffer is
 * exactly full and finishes the transfer. Laptime data needs one more read of the stopwatch
 * settings before it is stored in the database. State, data type and buffer are shared across
 * these steps, and every listener callback is posted to the service handler.
 */
package com.dradania.gshockplus.ble.client;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Message;

import com.dradania.gshockplus.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.LaptimeInfo;
import com.dradania.gshockplus.ble.common.IGshockplusServer;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Data Receiver<br>
 *
 * <p>
 *   機能概要:
 * </p>
 * <ul>
 *   <li>
 *     時計から送られてくるデータをデータの種類に応じて受信する。
 *   </li>
 * </ul>
 *
 * <p>
 *   その他留意点:<br>
 * </p>
 * <ul>
 *   <li>
 *     データ受信開始をリクエストしてから5秒経過した場合、タイムアウトの種類に応じてAbortまたはEndコマンドを時計に書き込む。
 *   </li>
 *   <li>
 *     時計からの通知は Service Handler 上で処理される。
 *   </li>
 * </ul>
 *
 */
public class ConvoyDataReceiveServer implements IGshockplusServer {

    /**
     * Delay in ms before the scheduled timeout task writes Abort (3) or End (4) to the watch; the
     * task is cancelled when the buffer fills or the state returns to WAIT.
     */
    private static final int TRANS_TIMEOUT = 5000;
    /**
     * Per-request limit in ms for a single write or read reply; when it passes, the one-shot
     * listener is removed and the transfer fails.
     */
    private static final int REQUEST_TIMEOUT = 20000;

    private final GattClientService mGattClientService;
    private final Handler mServiceHandler;
    private final GshockplusUtil.DeviceType mDeviceType;
    /**
     * Copy-on-write so listeners can be added or removed from any thread while posted runnables
     * iterate their own copy.
     */
    private final List<OnStateChangedListener> mListeners = new CopyOnWriteArrayList<>();

    /**
     * Volatile because it is read both on the service handler and by callers of getState and
     * startDataTransfer.
     */
    private volatile State mState = State.WAIT;
    /**
     * Set only while a transfer is active; entering WAIT clears it, and failure notifications
     * depend on it to choose the callback.
     */
    private volatile DataType mDataType = null;
    /**
     * Completed laptime buffer kept between finishDataTrans and the reply to the stopwatch
     * settings read.
     */
    private byte[] mLastReadData = null;

    /**
     * Null when the watch lacks the features service or after close; every request then fails at
     * once.
     */
    private RemoteCasioWatchFeaturesService mWatchFeaturesService = null;
    /**
     * Long-lived listener that handles DRSP indications and convoy chunks; it is registered here
     * and removed in close.
     */
    private final RemoteWatchFeatureServiceListener mWatchFeatureServiceListener = new RemoteWatchFeatureServiceListener();

    public ConvoyDataReceiveServer(
            GattClientService gattService,
            GshockplusUtil.DeviceType deviceType,
            Handler serviceHandler){
        mGattClientService = gattService;
        mServiceHandler = serviceHandler;
        mDeviceType = deviceType;

        mWatchFeaturesService = mGattClientService.getCasioWatchFeaturesService();
        // サポートしていなければここでもOK
        if(mWatchFeaturesService != null) {
            mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
        }
    }

    @Override
    public void onFinishedConfiguration(GattClientService.ConnectType type) {
        // Do Nothing.
    }

    @Override
    public void close() {
        // Removing the listener and nulling the field stop further chunks, and any later request
        // fails for lack of a service.
        if(mWatchFeaturesService != null){
            mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
            mWatchFeaturesService = null;
        }

        // If a transfer was running, changeState reports it as failed before CLOSED takes effect.
        changeState(State.CLOSED);
    }

    /**
     * リスナを登録します。
     *
     * @param listener 登録するリスナ。
     */
    public void addListener(OnStateChangedListener listener) {
        mListeners.add(listener);
    }

    /**
     * リスナを解除します。
     * <p>
     * リスナ側はアプリのライフサイクルに合わせて適宜解除を行ってください。
     * 解除をせずにリスナを生成し続けた場合、不必要に内部の配列が大きくなります。
     * </p>
     *
     * @param listener 解除するリスナ。
     */
    public void removeListener(OnStateChangedListener listener) {
        mListeners.remove(listener);
    }

    /**
     * 受信に失敗した旨をリスナに通知し、ステートをWAITに移行します。
     */
    private void failAndChangeState(){
        // Plain failure, with the no-data flag false.
        failAndChangeState(false);
    }

    /**
     * 失敗しステートをWAITに移行します。
     */
    private void failAndChangeState(boolean aNoData){
        // A closed server reports nothing more.
        if(mState == State.CLOSED){
            return;
        }
        // The type is captured first because changeState(WAIT) clears mDataType, and the
        // notification needs it to pick the right callback.
        final DataType dataType = mDataType;

        changeState(State.WAIT);
        // A second failure while already in WAIT reports nothing, since the captured type is then
        // null and the failure notifier ignores null.
        notifyOnFinishForFailed(dataType, aNoData);
    }

    private void changeState(final State newState){
        // CLOSED is terminal, and a transition to the current state is ignored, so no duplicate
        // state notifications go out.
        if(mState == State.CLOSED
                || mState == newState){
            return;
        }

        // 前回状態を取得
        final State prev = mState;

        // 状態遷移
        mState = newState;

        // 受信中にクローズされた場合は失敗を通知する
        if(prev == State.TRANS
                && newState == State.CLOSED){
            // mDataType is still set here because only the WAIT branch clears it.
            notifyOnFinishForFailed(mDataType, false);
        }

        // Entering TRANS enables the convoy notification, and also the DRSP indication for types
        // whose size comes from the watch.
        if(newState == State.TRANS){

            if(mWatchFeaturesService != null){

                if(mDataType.isUseRemoteDrspInd()){
                    mWatchFeaturesService.writeEnabledCasioDataRequestSPIndication(true);
                }
                mWatchFeaturesService.writeEnabledCasioConvoyNotification(true);
            }

        } else if(newState == State.WAIT){

            // Notifications are switched off while mDataType is still set, because that decides
            // whether the DRSP indication was enabled; only then is the type cleared.
            if(mWatchFeaturesService != null){

                if(mDataType.isUseRemoteDrspInd()){
                    mWatchFeaturesService.writeEnabledCasioDataRequestSPIndication(false);
                }
                mWatchFeaturesService.writeEnabledCasioConvoyNotification(false);
            }

            // 終了時、タイムアウトの予約をキャンセル
            mGattClientService.cancel("private/convoy_data_receive");
            mDataType = null;
        }

        // ステート変更通知
        notifyOnStateChanged();
    }

    /**
     * ステート変更通知を行います。
     */
    private void notifyOnStateChanged(){
        // The state is read when the runnable runs, not when it is posted, so two quick
        // transitions can deliver the later state twice.
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                //ServiceHandler上で処理。

                // 状態を保持
                final State state = mState;

                List<OnStateChangedListener> list = new ArrayList<OnStateChangedListener>(mListeners);
                for (OnStateChangedListener listener : list) {
                    listener.onStateChanged(state);
                }
            }
        });
    }

    /**
     * 現在のステートを取得します。
     *
     * @return 現在のステート。
     */
    public State getState(){
        return mState;
    }

    /**
     * データの受信に失敗した場合
     */
    private void notifyOnFinishForFailed(final DataType aDataType, final boolean aNoData){
        // Only LAPTIME and GOOGLE_ANALYTICS produce a callback; laptime gets null data, the
        // no-data flag and save=false, and a null type notifies no one.
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                //ServiceHandler上で処理。

                List<OnStateChangedListener> list = new ArrayList<OnStateChangedListener>(mListeners);
                for (OnStateChangedListener listener : list) {

                    if(aDataType == DataType.LAPTIME){
                        listener.onFinishLaptimeDataTrans(null, aNoData, false);
                    } else if(aDataType == DataType.GOOGLE_ANALYTICS){
                        listener.onFinishGoogleAnalyticsDataTrans(null);
                    }
                }
            }
        });
    }

    /**
     * ラップタイムデータの受信が完了した場合
     */
    private void notifyOnFinishForLaptime(final LaptimeInfo aData, final boolean aNoData, final boolean aSaveDB){
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                //ServiceHandler上で処理。

                List<OnStateChangedListener> list = new ArrayList<OnStateChangedListener>(mListeners);
                for (OnStateChangedListener listener : list) {
                    listener.onFinishLaptimeDataTrans(aData, aNoData, aSaveDB);
                }
            }
        });
    }

    /**
     * Google Analyticsデータの受信が完了した場合
     */
    private void notifyOnFinishForGoogleAnalytics(final WatchGoogleAnalyticsInfo aData){
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                //ServiceHandler上で処理。

                List<OnStateChangedListener> list = new ArrayList<OnStateChangedListener>(mListeners);
                for (OnStateChangedListener listener : list) {
                    listener.onFinishGoogleAnalyticsDataTrans(aData);
                }
            }
        });
    }

    /**
     * データ受信を開始する
     *
     * @param aDataType 受信するデータの種類
     * @param aTimeOutType タイムアウト発生時のふるまい
     */
    public void startDataTransfer(final DataType aDataType, final TimeOutType aTimeOutType){

        Log.d(Log.Tag.BLUETOOTH
                , "startDataTransfer type="
                + aDataType
                + ", timeout="
                + aTimeOutType
                + ", state="
                + mState);

        // Busy or closed: the caller gets a failure callback for the requested type, and the
        // current transfer is left untouched.
        if(mState != State.WAIT){
            // なんらかの理由で受信状態に移行できない
            notifyOnFinishForFailed(aDataType, false);
            return;
        }

        // A null type returns with no callback at all.
        if(aDataType == null) {
            // Type なしは意味なし
            return;
        }


        // 受信データのタイプ登録
        mDataType = aDataType;

        // 状態遷移
        changeState(State.TRANS);


        // データ受信の開始リクエスト
        requestWriteWFSDataRequestSP((byte) 0);

        // タイムアウトを予約
        if(aTimeOutType != TimeOutType.NONE){

            // Keyed by name so changeState(WAIT) and a full buffer can cancel it; with NONE
            // nothing is scheduled and only the 20 s request limits apply.
            mGattClientService.schedule(
                    "private/convoy_data_receive",
                    new Runnable() {
                        @Override
                        public void run() {

                            Log.w(Log.Tag.BLUETOOTH
                                    , "ConvoyDataReceiveServer trans timeout.");
                            // アボート、または、エンドを時計に書き込み
                            if(aTimeOutType == TimeOutType.ABORT) {
                                // The reply to this write is fed back through
                                // processDataRequestCommand, for types without DRSP indication,
                                // and ends the transfer as abort or end.
                                requestWriteWFSDataRequestSP((byte) 3);
                            } else if(aTimeOutType == TimeOutType.END) {
                                requestWriteWFSDataRequestSP((byte) 4);
                            }
                        }
                    },
                    TRANS_TIMEOUT);
        }
    }

    /**
     * 正常終了した場合に実行する。
     */
    private void finishDataTrans(byte[] aData){

        // Kept for the second step that laptime needs; Google Analytics data is used directly.
        mLastReadData = aData;

        // Laptime results need the watch's stopwatch settings, so state stays TRANS until that
        // read replies.
        if(mDataType == DataType.LAPTIME){

            // ラップタイムの場合だけ、さらに時計の設定を読み取りに行く。
            requestReadWFSSettingForSTW();

        } else if(mDataType == DataType.GOOGLE_ANALYTICS){
            // ステート変更通知
            changeState(State.WAIT);
            // The state returns to WAIT before the result is posted, so a new transfer can start
            // from the result callback.
            notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfo(aData));
        } else {
            // 定義なし（ここに来るなら、定義間違い）
            failAndChangeState();
        }
    }

    /**
     * 設定読み取りの結果を解析して判断する。
     * @param aSettingData
     */
    private void onReadWFSSettingForSTW(byte[] aSettingData){

        // If the transfer failed or closed while the read was pending, mDataType is no longer
        // LAPTIME and the reply is ignored.
        if(mDataType == DataType.LAPTIME){

            if(mLastReadData == null){
                failAndChangeState();
                return;
            }

            final LaptimeInfo laptimeInfo = new LaptimeInfo(mDeviceType, mLastReadData, true);
            // Data that arrived but does not parse is reported as a failure with no-data set to
            // true.
            if(laptimeInfo.isInvalid()){
                // 受信はしたけど、データが不正なので、データなしとして失敗にする。
                failAndChangeState(true);
                return;
            }

            // 時計の設定を反映
            laptimeInfo.setLength(RemoteCasioWatchFeaturesService.getSTWDistance(aSettingData));
            laptimeInfo.setLengthUnit(GshockplusPrefs.getStopwatchUnit(mGattClientService));
            laptimeInfo.setTargetTime(RemoteCasioWatchFeaturesService.getSTWTargetTime(aSettingData));
            laptimeInfo.setDisplayType(RemoteCasioWatchFeaturesService.isSTWAdaptFastestTime(aSettingData)? 1 : 0);

            // データをDBに登録
            final boolean successToDB = ((GshockplusApplicationBase) mGattClientService.getApplication()).getDBHelper().insertLaptimeInfo(laptimeInfo);

            // ステート変更通知
            changeState(State.WAIT);
            notifyOnFinishForLaptime(laptimeInfo, false, successToDB);

        }
    }

    /**
     * DataRequestSPを書き込む。
     *
     * @param aCommands コマンド指定
     */
    private void requestWriteWFSDataRequestSP(final byte aCommands){

        Log.d(Log.Tag.BLUETOOTH
                , "start requestWriteWFSDataRequestSP commands="
                + aCommands);

        // A local copy, so a close() that nulls the field does not affect this request's listener
        // or timeout.
        final RemoteCasioWatchFeaturesService service = mWatchFeaturesService;

        if(service == null){
            // サポートなし
            Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
            failAndChangeState();
            return;
        }

        // タイムアウト処理
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == 1){
                    service.removeListener((RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase) msg.obj);
                    failAndChangeState();
                }
            }
        };

        // The length sent with the command: 0 for LAPTIME, whose size the watch supplies by
        // indication, and 102 for GOOGLE_ANALYTICS.
        final int length = mDataType.getDataSize();

        // 一回の通信しか受け付けないのでハンドラはすぐ解除する。
        final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase listener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase(){
            @Override
            public void onWriteDataRequestSP(int aStatus) {
                // 自分のリスンを解除
                service.removeListener(this);

                // 応答が帰ってきたのでタイムアウト処理はキャンセル
                if(handler.hasMessages(1)){

                    // タイムアウトのキャンセル
                    handler.removeMessages(1);

                    mServiceHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            if(aStatus == BluetoothGatt.GATT_SUCCESS){

                                // Drspが使用されない場合
                                if(mDataType != null
                                        && !mDataType.isUseRemoteDrspInd()){
                                    // Without a DRSP indication, the write's own reply drives the
                                    // buffer: for GOOGLE_ANALYTICS a start (0) creates a 102-byte
                                    // buffer, and an end (4) checks it and finishes.
                                    mWatchFeatureServiceListener.processDataRequestCommand(aCommands, length);
                                }

                            } else {
                                failAndChangeState();
                            }
                        }
                    });
                }
            }
        };
        // The listener and timeout are set up before the write, so a fast reply cannot be missed.
        service.addListener(listener);
        // 20s timeout.
        handler.sendMessageDelayed(handler.obtainMessage(1, listener), REQUEST_TIMEOUT);

        // The command, the type's category (0 for laptime, 5 for analytics) and the length all go
        // into one write.
        service.writeCasioDataRequestSP(aCommands
                , mDataType.getDataRequestSPCategory()
                , length);
    }

    /**
     * ストップウォッチの設定を読み取る。
     */
    private void requestReadWFSSettingForSTW(){

        Log.d(Log.Tag.BLUETOOTH, "start requestReadWFSSettingForSTW");

        // Same one-shot pattern as the DataRequestSP write: local service copy, 20 s timeout
        // message, self-removing listener.
        final RemoteCasioWatchFeaturesService service = mWatchFeaturesService;

        if(service == null){
            // サポートなし
            Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
            failAndChangeState();
            return;
        }

        // タイムアウト処理
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == 1){
                    service.removeListener((RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase) msg.obj);
                    failAndChangeState();
                }
            }
        };

        // 一回の通信しか受け付けないのでハンドラはすぐ解除する。
        final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase listener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase(){
            @Override
            public void onReadSettingForSTW(int aStatus, byte[] aValue) {
                // 自分のリスンを解除
                service.removeListener(this);

                // 応答が帰ってきたのでタイムアウト処理はキャンセル
                if(handler.hasMessages(1)){

                    // タイムアウトのキャンセル
                    handler.removeMessages(1);

                    mServiceHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A successful read parses the settings and completes the laptime
                            // result; any other status fails the transfer.
                            if(aStatus == BluetoothGatt.GATT_SUCCESS){
                                onReadWFSSettingForSTW(aValue);
                            } else {
                                failAndChangeState();
                            }
                        }
                    });
                }
            }
        };
        // Registered before the read starts so the reply cannot arrive first.
        service.addListener(listener);

        // 20s timeout.
        handler.sendMessageDelayed(handler.obtainMessage(1, listener), REQUEST_TIMEOUT);

        service.readCasioSettingForSTW();
    }

    /**
     * ConvoyDataReceiveのステートを定義したenum。
     */
    public enum State{
        /**
         * WAIT accepts a new transfer, TRANS is receiving, and CLOSED ignores every later
         * transition.
         */
        WAIT,
        TRANS,
        CLOSED,
    }

    /**
     * ConvoyDataReceiveの種類を定義したenum。
     */
    public enum DataType {
        /**
         * Size 0 means the buffer size comes from the watch's DRSP indication.
         */
        LAPTIME((byte) 0, 0),//時計から送信
        /**
         * Fixed 102-byte payload, so no DRSP indication is used.
         */
        GOOGLE_ANALYTICS((byte) 5, 102),//時計から送信
        ;

        private final byte mDrspCategory;
        private final int mDataSize;

        DataType(byte aDrspCategory, int aDataSize) {
            mDrspCategory = aDrspCategory;
            mDataSize = aDataSize;
        }

        public byte getDataRequestSPCategory(){
            return mDrspCategory;
        }

        public int getDataSize(){
            return mDataSize;
        }

        /**
         * Non-positive sizes, as with LAPTIME, rely on the indication.
         */
        public boolean isUseRemoteDrspInd(){
            // サイズが決まっていないものは時計からのDRSP Indicationでサイズを受け取る
            return mDataSize <= 0;
        }
    }

    /**
     * ConvoyDataReceiveのタイムアウト発生時の時計へのふるまいを定義したenum。
     */
    public enum TimeOutType{
        NONE,// タイムアウトを予約しない。
        ABORT,// タイムアウト時にAbortコマンドを時計に書き込む。
        END,// タイムアウト時にEndコマンドを時計に書き込む。
    }

    /**
     * リスナ
     */
    public static abstract class OnStateChangedListener {
        /**
         * STATEが変わったとき通知
         *
         * @param aState 変化後の状態。
         */
        public void onStateChanged(State aState) {}

        public void onFinishLaptimeDataTrans(LaptimeInfo aData, boolean aNoData, boolean aSave){}
        public void onFinishGoogleAnalyticsDataTrans(WatchGoogleAnalyticsInfo aData){}
    }

    /**
     * 時計からのデータを上位に通達するリスナクラス。
     */
    private final class RemoteWatchFeatureServiceListener extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase{

        /**
         * Receive buffer and write position; the buffer is null outside a started transaction.
         */
        private byte[] mData = null;
        private int mDataIndex = 0;

        public RemoteWatchFeatureServiceListener(){
            super();
        }

        @Override
        public void onChangedDataRequestSP(final byte aCommands
                , final byte aCategory
                , final int aSize
                , final int aIndex) {

            // ServiceHandler上で処理。
            mServiceHandler.post(new Runnable() {
                @Override
                public void run() {

                    // Indications are used only during TRANS and only for types whose size the
                    // watch supplies; aSize then sizes the buffer.
                    if(mState == State.TRANS
                            && mDataType.isUseRemoteDrspInd()){
                        processDataRequestCommand(aCommands, aSize);
                    }
                }
            });
        }

        @Override
        public void onChangedConvoy(final byte[] aValue) {

            // ServiceHandler上で処理。
            mServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Chunks arriving outside TRANS are dropped.
                    if(mState == State.TRANS){

                        // 値の追加
                        addData(aValue);
                        // サイズが一致した場合にエンドにする。
                        if(mData != null
                                && mData.length == mDataIndex) {

                            // タイムアウトの予約をキャンセル
                            mGattClientService.cancel("private/convoy_data_receive");

                            // DRSP Indicationを使用しない場合、または、全機能を使用する時計の場合
                            if (!mDataType.isUseRemoteDrspInd()
                                    || mDeviceType.isUseAllFeatures()) {
                                // The End write's reply, or for DRSP types the watch's own
                                // indication, then runs processDataRequestCommand(4) to check and
                                // finish.
                                requestWriteWFSDataRequestSP((byte) 4);
                            }
                        }
                    }
                }
            });
        }

        /**
         * Commands: 0 starts a new buffer, 4 ends and validates it, and 3 aborts; any other value
         * is ignored.
         */
        void processDataRequestCommand(byte aCommands, int aDataSize){

            // 開始
            if(aCommands == 0){
                mData = new byte[aDataSize];
                mDataIndex = 0;

            } else if(aCommands == 4){

                if(mData == null){
                    Log.w(Log.Tag.BLUETOOTH, "No Data!!!");
                    failAndChangeState();
                } else if (mData.length != mDataIndex){
                    Log.w(Log.Tag.BLUETOOTH, "Data size dose not match!!! Expect data size " + mData.length + ", but it's " + mDataIndex + ".");
                    failAndChangeState();
                } else {
                    // log
                    Log.d(Log.Tag.BLUETOOTH, "finish data transfer. size=" + mData.length);
                    log(mData);
                    finishDataTrans(mData);

                }

                // Reset after finishDataTrans, which keeps its own reference to the array in
                // mLastReadData.
                mData = null;
                mDataIndex = 0;

            } else if(aCommands == 3){
                // アボートなら、STATEをWAITに戻す。
                Log.w(Log.Tag.BLUETOOTH, "Abort transaction!!!");

                failAndChangeState();

                mData = null;
                mDataIndex = 0;
            }
        }

        private void addData(byte[] aValue){

            if(mData == null){
                // そもそもスタートがないデータ
                Log.w(Log.Tag.BLUETOOTH, "Not Start Transaction!!!");
                return;
            }

            // With 100 of 102 bytes received, a 20-byte chunk copies nothing but moves the index
            // to 120, and the later end check fails.
            if(mDataIndex + aValue.length > mData.length){

                // 予定サイズをオーバーするデータが来た
                Log.w(Log.Tag.BLUETOOTH, "Out of Data!!! Expect data size " + mData.length + ", but it's " + (mDataIndex + aValue.length) + ".");
                mDataIndex += aValue.length;
                return;
            }

            // コピー
            System.arraycopy(aValue, 0, mData, mDataIndex, aValue.length);

            // インデックスを移動
            mDataIndex += aValue.length;
        }

        /**
         * Logs a space-separated two-digit lowercase hex dump; bytes 0x0A and 0xFF become "DATA
         * [0a ff]".
         */
        private void log(byte[] data){

            StringBuilder sb = new StringBuilder();
            sb.append("DATA [");
            boolean isFirst = true;
            for(byte b : data){
                if(!isFirst){
                    sb.append(" ");
                }
                int ii = b & 0xff;
                if(ii < 0x10){
                    sb.append(0);
                }
                sb.append(Integer.toHexString(ii));

                isFirst = false;
            }
            sb.append("]");

            Log.d(Log.Tag.OTHER, sb.toString());
        }
    }
}
