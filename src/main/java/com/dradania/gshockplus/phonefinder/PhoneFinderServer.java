/*
 * Serves the watch-side "find my phone" request over GATT. It listens to the remote
 * immediate-alert service for alert-level changes, and to the watch-features service for
 * completion of the watch-name write. Both callbacks are reposted to the sound handler, so the two
 * flags are only read and written on that thread. The find-me screen is shown once a high alert
 * has been requested and no watch-name write is still pending. A no-alert request hides the
 * screen. close detaches both listeners.
 */
package com.dradania.gshockplus.phonefinder;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;

import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioImmediateAlertService;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.gshockplus.ble.common.BleConstants;
import com.dradania.gshockplus.ble.common.IGshockplusServer;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

/**
 * [GATT連携]スマートフォンファインダ機能サーバー.
 */
public final class PhoneFinderServer implements IGshockplusServer {
    /** Alert Levelの変更を受信（Immediate Alert Service）. */
    private final RemoteCasioImmediateAlertService.IRemoteCasioImmediateAlertServiceListener mImmediateAlertServiceListener =
            new RemoteCasioImmediateAlertService.IRemoteCasioImmediateAlertServiceListener() {
        @Override
        public void onChangedAlertLevel(final BleConstants.AlertLevel aLevel) {
            // ハンドラのスレッドで
            mPlaySoundHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Alert levels other than HIGH_ALERT and NO_ALERT are ignored and leave the
                    // current state unchanged.
                    switch (aLevel) {
                    case HIGH_ALERT:
                        onRequestHighAlert();
                        break;
                    case NO_ALERT:
                        onRequestNoAlert();
                        break;
                    default:
                        break;
                    }
                }
            });
        }

        @Override
        public void onWriteAlertLevelCcc(int aStatus, boolean aFromCallback) {
            // ignore
        }
    };
    /** Casio Watch Features書き込み完了を受信(時計名).*/
    private final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase mWatchFeatureServiceListener =
            new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
        @Override
        public void onWriteWatchName(final int aStatus) {
            // ハンドラのスレッドで
            mPlaySoundHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A failed write leaves mWaitingForWriteWatchName set, so a pending high alert
                    // stays hidden until a later write succeeds.
                    if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                        onFinishWriteWatchName();
                    }
                }
            });
        }
    };

    /** アプリケーション.  */
    private final GshockplusApplicationBase mApplication;
    /** 音再生用のハンドラ. */
    private final Handler mPlaySoundHandler;
    /** Bluetoothの各サービス（書き込み・受信の対象）. */
    private final RemoteCasioImmediateAlertService mImmediateAlertService;
    /** Bluetoothの各サービス（書き込み・受信の対象）. */
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    /** 時計のタイプ. */
    private final GshockplusUtil.DeviceType mDeviceType;
    /** 時計名の書き込み完了を待っている間は表示しないためのフラグ. */
    private boolean mWaitingForWriteWatchName;
    /** 現在, Alert LevelでHigh Alertをリクエストしている状態か.  */
    private boolean mRequestingHighAlert;

    /**
     * コンストラクタ.
     *
     * @param aService 接続サービス
     * @param aImmediateAlertService Alert Levelサービス
     * @param aPlaySoundHandler 音再生用のハンドラ
     */
    private PhoneFinderServer(
            GattClientService aService,
            RemoteCasioImmediateAlertService aImmediateAlertService,
            Handler aPlaySoundHandler) {
        mApplication = (GshockplusApplicationBase) aService.getApplication();
        mPlaySoundHandler = aPlaySoundHandler;
        mImmediateAlertService = aImmediateAlertService;
        mImmediateAlertService.addListener(mImmediateAlertServiceListener);
        mWatchFeaturesService = aService.getCasioWatchFeaturesService();
        // The watch-features service may be absent. The server still works then, but nothing will
        // clear the watch-name wait flag.
        if (mWatchFeaturesService != null) {
            mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
        }
        mDeviceType = aService.getConnectionDeviceType();
        // Devices using all features start out waiting for the watch-name write. A null device
        // type, or one without all features, never waits, so a high alert shows the screen at
        // once. If the service is absent while this flag is true, the screen is never shown.
        mWaitingForWriteWatchName = (mDeviceType != null) && mDeviceType.isUseAllFeatures();
    }

    /**
     * サーバー生成.
     *
     * @param aService 接続サービス
     * @param aPlaySoundHandler 音再生用のハンドラ
     * @return サーバー生成（生成出来ない場合は、nullを返す）
     */
    public static PhoneFinderServer create(GattClientService aService, Handler aPlaySoundHandler) {
        // Immediate Alert Serviceが取得できない場合はサーバーを生成しない
        final RemoteCasioImmediateAlertService service = aService.getCasioImmediateAlertService();
        // Returning null is the only signal that the phone-finder feature is unavailable on this
        // connection. Callers must check for it.
        if (service == null) {
            return null;
        }
        return new PhoneFinderServer(aService, service, aPlaySoundHandler);
    }

    @Override
    public void close() {
        // Removes exactly the listeners the constructor added. Runnables already posted to the
        // sound handler may still run after this.
        mImmediateAlertService.removeListener(mImmediateAlertServiceListener);
        if (mWatchFeaturesService != null) {
            mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
        }
    }

    @Override
    public void onFinishedConfiguration(GattClientService.ConnectType aConnectType) {
        // not used
    }

    /**
     * CasioWatchFeaturesへの書き込みが完了(時計名).
     */
    private void onFinishWriteWatchName() {
        Log.d(Log.Tag.USER, "onFinishWriteWatchName()");
        mWaitingForWriteWatchName = false;
        // Handles the case where the high alert arrived first: finishing the name write now
        // releases the deferred screen.
        requestShowFindMeIfNeeded();
    }

    /**
     * High Alertリクエスト.
     */
    private void onRequestHighAlert() {
        Log.d(Log.Tag.USER, "onRequestHighAlert()");
        mRequestingHighAlert = true;
        // Either event can arrive first. The screen appears on whichever of this call or
        // onFinishWriteWatchName completes the pair.
        requestShowFindMeIfNeeded();
    }

    /**
     * Find me 画面表示リクエスト（必要であれば）.
     */
    private void requestShowFindMeIfNeeded() {
        Log.d(Log.Tag.USER, "requestShowFindMeIfNeeded() waitWatchName=" + mWaitingForWriteWatchName + ", request=" + mRequestingHighAlert);
        if (!mWaitingForWriteWatchName && mRequestingHighAlert) {
            // A null device type counts as not part-time-link, so showFindMe receives true. Only a
            // part-time-link device type makes it receive false.
            final boolean isPartTimeLink = mDeviceType != null && mDeviceType.isPartTimeLink();
            mApplication.showFindMe(!isPartTimeLink);
        }
    }
    /**
     * No Alertリクエスト.
     */
    private void onRequestNoAlert() {
        Log.d(Log.Tag.USER, "onRequestNoAlert()");
        // Clearing the flag means a later watch-name completion will not reopen the screen unless
        // a new high alert arrives.
        mRequestingHighAlert = false;
        mApplication.hideFindMe();
    }
}
