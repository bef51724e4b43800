/*
 * Collects a city, a DST flag byte array and a device type from the Intent, then writes the city
 * code and time zone into that array in onCreate. The done button adds the summer-time value and
 * writes the array to the watch features service. The button works only after the GATT service
 * connects and reports a device. The write races a 20-second Handler timeout, and whichever comes
 * first unregisters the listener and shows a dialog. On success the city is moved to the front of
 * the stored world-time list and saved, and the flag bytes become the activity result.
 */
package com.dradania.gshockplus.activity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.CityInfo;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.gshockplus.location.CountryJudgmentServer;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.view.AlertDialogFragment;
import com.dradania.gshockplus.view.DigitalClockView;

import java.util.List;

/**
 * 都市設定画面
 * 選択された都市のDstFlag値を時計に書き込む。
 */
public final class CitySettingActivity extends GshockplusActivityBase implements AlertDialogFragment.ICallback,
        AlertDialogFragment.IDismissListener {

    /**
     * 都市情報
     */
    public static final String EXTRA_CITY_INFO = "extra_city_info";

    /**
     * 夏時間フラグ
     */
    public static final String EXTRA_DST_FLAG_VALUE = "extra_dst_flag_value";

    /**
     * デバイス種別
     */
    public static final String EXTRA_DEVICE_TYPE = "extra_device_type";

    /**
     * 地図でのZoom率
     */
    public static final float ZOOM = 6.5f;

    /**
     * アラームダイアログ種別定数（デフォルト）
     */
    private static final int DEFAULT_DIALOG_NO = 0;

    /**
     * アラームダイアログ種別定数（書き込み成功）
     */
    private static final int WRITE_SUCCESS_DIALOG_NO = 1;

    /**
     * リクエストタイムアウト(20sec)
     */
    private static final int REQUEST_TIMEOUT = 20000;

    /**
     * ハンドラーメッセージ定数
     */
    private static final int MSG_TIMEOUT = 1;

    /**
     * 都市情報
     */
    private CityInfo mCityInfo;

    /**
     * デバイス種別
     */
    private GshockplusUtil.DeviceType mDeviceType;

    private CountryJudgmentServer.CountryType mCountryType = null;

    /**
     * 夏時間タイムゾーンフラグ
     */
    private byte[] mDstFlagValue;

    /**
     * 接続デバイス
     */
    private BluetoothDevice mDevice;

    /**
     * Constructor
     */
    public CitySettingActivity() {
        super(ScreenType.CITY_SETTING);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 引数取得
        Intent intent = getIntent();
        mCityInfo = intent.getParcelableExtra(EXTRA_CITY_INFO);
        mDstFlagValue = intent.getByteArrayExtra(EXTRA_DST_FLAG_VALUE);
        mDeviceType = (GshockplusUtil.DeviceType) intent.getSerializableExtra(EXTRA_DEVICE_TYPE);

        // All three extras are required. If any is missing, the screen closes before
        // setContentView, so no view lookup or change to the flag array happens.
        if (mCityInfo == null || mDstFlagValue == null || mDeviceType == null) {
            // 異常終了
            finish();
            return;
        }

        setContentView(R.layout.activity_city_setting);

        View cityInfoLayout = findViewById(R.id.layout_city_info);
        // The DST image and UTC text views are attached to the clock here, before
        // updateCityInfoLayout hands the same clock view its city.
        DigitalClockView clock = (DigitalClockView) cityInfoLayout.findViewById(R.id.degitalclock_city_time);
        clock.setDstImage(cityInfoLayout.findViewById(R.id.image_dst));
        clock.setUtcValueView((TextView) cityInfoLayout.findViewById(R.id.text_utc_value));

        getFragmentManager();
        updateCityInfoLayout();

        // 都市コードとタイムゾーンをDstFlagに設定する
        RemoteCasioWatchFeaturesService.setDstFlagCityCode(mDstFlagValue, mCityInfo.getCode(mDeviceType));
        // The city's time zone string for this device type is converted to an int by getTimeZone.
        // It is then stored in the same array that setDstFlagCityCode just updated in place.
        int utcValue = RemoteCasioWatchFeaturesService.getTimeZone(mCityInfo.getTimeZoneString(mDeviceType));

        RemoteCasioWatchFeaturesService.setDstFlagTimeZone(mDstFlagValue, utcValue);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * com.dradania.gshockplus.activity.GshockplusActivityBase#onServiceConnected
     * (com.dradania.gshockplus.ble.client.GattClientService)
     */
    @Override
    protected void onServiceConnected(GattClientService service) {
        // The done button is bound only here, so a click cannot reach the write before a connected
        // device exists. setCityForDB also needs mDevice.
        mDevice = service.getConnectionDevice();

        if (mDevice == null) {
            // 異常終了
            finish();
            return;
        }

        // view
        findViewById(R.id.button_done).setOnClickListener(mOnClickListener);
    }

    // ---------------------------------------------------------------------------------------------
    // private method
    // ---------------------------------------------------------------------------------------------

    /**
     * 都市情報レイアウト更新
     */
    private void updateCityInfoLayout() {
        View cityInfoLayout = findViewById(R.id.layout_city_info);
        ((TextView) cityInfoLayout.findViewById(R.id.text_city)).setText(mCityInfo.getCity());
        ((TextView) cityInfoLayout.findViewById(R.id.text_country)).setText(mCityInfo.getCountry());

        DigitalClockView clock = (DigitalClockView) cityInfoLayout.findViewById(R.id.degitalclock_city_time);
        clock.setCityInfo(mCityInfo, mDeviceType);
    }

    @Override
    public void onClickPositiveButton(int dialogNo) {
        // Only the success dialog finishes the screen. Error dialogs use DEFAULT_DIALOG_NO, so the
        // user stays on the screen and can press done again.
        if (dialogNo == WRITE_SUCCESS_DIALOG_NO) {
            // 正常終了
            finish();
        }
    }

    @Override
    public void onDismiss(int dialogNo) {
        // Dismissing the success dialog without pressing its button also ends the screen, so both
        // paths lead to finish().
        if (dialogNo == WRITE_SUCCESS_DIALOG_NO) {
            // 正常終了
            finish();
        }
    }

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_done:
                    // 夏時間判定
                    boolean summerTime = mCityInfo.isSummerTime(CitySettingActivity.this, mDeviceType);

                    // 夏時間をDST_FLAGにセットする
                    RemoteCasioWatchFeaturesService.setDstFlagSummerTime(mDstFlagValue,
                        mCityInfo.getCityNoOnDstFlag(mDeviceType), summerTime);

                    // DstFlag値をWFSに書き込み
                    requestWriteWfsDstFlag();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * DstFlag値のWrite要求を行う
     */
    private void requestWriteWfsDstFlag() {
        Log.d(Log.Tag.BLUETOOTH, "start requestWriteWfsDstFlag");

        final GattClientService gattClientService = getGattClientService();

        // With no service or features service, the same error dialog as a timeout is shown, with
        // GATT_REQUEST_NOT_SUPPORTED as its code.
        if (gattClientService == null) {
            Log.e(Log.Tag.BLUETOOTH, "requestWriteWfsDstFlag() not found GattClientService.");
            showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }

        final RemoteCasioWatchFeaturesService service = gattClientService.getCasioWatchFeaturesService();

        if (service == null) {
            Log.e(Log.Tag.BLUETOOTH, "requestWriteWfsDstFlag() not found Watch Features Service.");
            showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }

        // タイムアウト処理
        showProgress(true);

        // The Handler binds to the thread that runs the click, the UI thread. The timeout message
        // carries the listener in msg.obj so handleMessage can unregister it.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_TIMEOUT) {
                    // タイムアウト
                    service.removeListener(
                        (RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase) msg.obj);
                    showProgress(false);
                    showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
                }
            }
        };

        // イベントリスナ登録
        final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase listener =
            new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteDstFlag(final int status) {

                // The listener removes itself first, so one write request delivers at most one
                // result through it.
                service.removeListener(this);

                // UIスレッドに送る
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The pending timeout message serves as the "still waiting" marker. If the
                        // timeout already fired, the message is gone and a late result is ignored.
                        // If the result comes first, removing the message prevents the timeout
                        // dialog.
                        if (handler.hasMessages(MSG_TIMEOUT)) {
                            // タイムアウト前に完了が来た場合
                            handler.removeMessages(MSG_TIMEOUT);
                            showProgress(false);

                            // On success the database is updated and the result is set before the
                            // dialog appears, so the result is in place whenever that dialog
                            // finishes the screen.
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                // 都市更新
                                setCityForDB(mCityInfo);

                                // 正常終了の場合は結果を渡す
                                setResult(mDstFlagValue);

                                showWriteSuccessDialog();
                            } else {
                                // 異常終了の場合
                                showWriteErrorDialog(status);
                            }
                        }
                    }
                });
            }
        };

        // Handlerへのメッセージ登録
        handler.sendMessageDelayed(handler.obtainMessage(MSG_TIMEOUT, listener), REQUEST_TIMEOUT);

        // The timeout is queued before the listener is added and the write is sent. Otherwise a
        // very fast callback would find no pending message and its result would be dropped.
        service.addListener(listener);

        // WFSへのWrite要求 実行
        service.writeCasioDstFlag(mDstFlagValue);
    }

    /**
     * 書き込みエラーダイアログの表示
     *
     * @param errorCode
     *            エラーコード
     */
    private void showWriteErrorDialog(int errorCode) {
        showWriteErrorDialog(errorCode, DEFAULT_DIALOG_NO);
    }

    /**
     * 書き込み成功ダイアログ変更
     */
    private void showWriteSuccessDialog() {
        // An extra city gets its own success message. Both branches use WRITE_SUCCESS_DIALOG_NO,
        // so either one finishes the screen when closed.
        if(mCityInfo.isExtra(mDeviceType)) {
            showDialog(R.string.success_to_setting_world_time_extra, false, WRITE_SUCCESS_DIALOG_NO);
        } else {
            showWriteSuccessDialog(WRITE_SUCCESS_DIALOG_NO);
        }
    }

    /**
     * 都市名の更新
     */
    private void setCityForDB(CityInfo cityInfo) {
        final GattClientService service = getGattClientService();

        // The list update is skipped without error when the service or device is missing, but the
        // result is still set after this call.
        if (service != null && mDevice != null) {
            String city = cityInfo.toString();

            WatchInfo info = service.getWatchInfo(mDevice);

            if (info != null) {
                List<String> cityList = info.getWTCityList();
                // Removing then reinserting moves the city to the front without duplicating it.
                // For example, [A, B, C] with B selected becomes [B, A, C], and a new D gives [D,
                // A, B, C].
                cityList.remove(city);
                cityList.add(0, city);

                info.setWTCityList(cityList);

                if(cityInfo.isExtra(mDeviceType)) {
                    info.setWTExtraCity(city);
                }

                // 都市の更新
                GshockplusApplication app = (GshockplusApplication) getApplication();
                // The updated WatchInfo, including the reordered list and any extra city, is saved
                // to the database.
                app.getDBHelper().insertOrUpdatePairedWatchInfo(info);
            }
        }
    }

    /**
     * 終了結果のセット
     */
    private void setResult(byte[] dstFlagBytes) {
        Intent intent = new Intent();
        // The same extra key as the input is used, so the caller reads back the array changed here
        // by the city code, time zone and summer-time setters.
        intent.putExtra(EXTRA_DST_FLAG_VALUE, dstFlagBytes);
        setResult(RESULT_OK, intent);
    }
}
