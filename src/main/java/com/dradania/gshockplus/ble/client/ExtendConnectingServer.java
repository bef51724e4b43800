/*
 * Keeps the BLE link alive by issuing a characteristic read at most once per 120 s while requests
 * keep coming, but only after configuration finished with the NORMAL connect type.
 * requestExtention filters requests: it does nothing when disabled, when a read is already
 * scheduled, or within 1 s of the previous request. Otherwise it reads now if the last read is at
 * least 120 s old, or schedules the read for the time that remains. cancelExtentionTask cancels
 * the scheduled read and resets the last-read time, so the next request that passes the 1 s check
 * reads at once.
 */
package com.dradania.gshockplus.ble.client;

import android.os.SystemClock;

import com.dradania.gshockplus.ble.common.IGshockplusServer;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

/**
 * Extend Connecting<br>
 *
 * <p>
 *   機能概要:
 * </p>
 * <ul>
 *   <li>
 *     接続タイプがNormalになってから、一定時間通信を行っていない場合に適宜読み取りを行いLinkTimeoutを延長する。
 *   </li>
 * </ul>
 *
 */
public class ExtendConnectingServer implements IGshockplusServer{

    /**
     * Set only by onFinishedConfiguration with NORMAL; close clears it.
     */
    private boolean mIsEnable = false;
    private long mLastRequestTime = 0L;
    private long mLastWriteTime = 0L;

    /**
     * Requests closer together than 1000 ms are dropped.
     */
    private static final long SERIAL_REQUEST_PROTECT_TIME = 1000L;// 連続したリクエストを無視する時間

    /**
     * Minimum gap in ms between two extension reads.
     */
    private static final long WRITE_INTERVAL = 120000L;

    private final GattClientService mGattClientService;
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    private final GshockplusUtil.DeviceType mDeviceType;

    private final Runnable mTask = new Runnable() {
        @Override
        public void run() {

            // 読み取り
            executeExtention();
        }
    };

    public ExtendConnectingServer(GattClientService aGattClientService, GshockplusUtil.DeviceType aDeviceType){
        mGattClientService = aGattClientService;
        mWatchFeaturesService = mGattClientService.getCasioWatchFeaturesService();
        mDeviceType = aDeviceType;
    }

    @Override
    public void onFinishedConfiguration(GattClientService.ConnectType type) {
        // 準備完了後、有効化
        mIsEnable = type == GattClientService.ConnectType.NORMAL;
    }

    @Override
    public void close() {
        // Cancels any pending read so that it cannot run after the connection closes.
        mGattClientService.cancel("private/extend_connecting");
        mIsEnable = false;
    }

    /**
     * リンクタイムアウトの延長が必要なリクエストが来たときに呼ぶ。
     *
     */
    public void requestExtention(){
        if(!mIsEnable){
            return;// 無効
        }

        // すでにタイマーが動いていれば処理せず、無視。
        if(mGattClientService.hasTask("private/extend_connecting")){
            return;
        }


        // 今の時間を取得
        final long elapsedTime = SystemClock.elapsedRealtime();

        // 前のリクエスト時間が制限時間以内の場合はスルー
        if(elapsedTime - mLastRequestTime < SERIAL_REQUEST_PROTECT_TIME){
            return;
        }

        // 時間を保存
        mLastRequestTime = elapsedTime;

        final long timeFromWrite = elapsedTime - mLastWriteTime;

        Log.d(Log.Tag.BLUETOOTH, "requestExtention() timeFromWrite=" + timeFromWrite);
        // If the last read was 30 s ago, the read is scheduled 90 s from now instead.
        if(timeFromWrite >= WRITE_INTERVAL){
            // すぐに実行
            executeExtention();
        } else {
            // スケジュール
            mGattClientService.schedule(
                    "private/extend_connecting",
                    mTask,
                    WRITE_INTERVAL - timeFromWrite);
        }
    }

    /**
     * タスクの中断
     */
    public void cancelExtentionTask(){

        // 今の時間を取得
        final long elapsedTime = SystemClock.elapsedRealtime();

        // 時間を保存
        mLastRequestTime = elapsedTime;
        // Zero makes the next timeFromWrite equal the time since boot, which normally exceeds 120
        // s, so that read runs immediately.
        mLastWriteTime = 0;

        mGattClientService.cancel("private/extend_connecting");
    }

    /**
     * 読み取りを実行する。
     */
    private void executeExtention(){

        // 今の時間を取得
        final long elapsedTime = SystemClock.elapsedRealtime();

        // 時間を保存
        mLastWriteTime = elapsedTime;

        if(mWatchFeaturesService != null){

            // The device type decides which setting is read; a null type falls back to the BLE
            // setting.
            if(mDeviceType != null
                    && mDeviceType.isUseSTWOnExtendConnecting()){
                // STWの設定を読み取る時計
                mWatchFeaturesService.readCasioSettingForSTW();
            } else {
                // それ以外の時計はBLEの設定を読み取る
                mWatchFeaturesService.readCasioSettingForBLE();
            }
        }
    }
}
