/*
 * Watches the phone for a daylight-saving transition or a time zone change once the BLE link is
 * configured, and pushes a time correction to the watch when either one changes.
 * onFinishedConfiguration registers two broadcast receivers on the GattClientService context, and
 * each receiver records a baseline when it is constructed and compares against it on every
 * broadcast. When a change is seen, sendTimeData first calls close() to unregister both receivers
 * and then writes the current time. After one correction, no further broadcasts are handled until
 * onFinishedConfiguration registers the receivers again. close is also the disconnect path and
 * tolerates being called twice.
 */
package com.dradania.gshockplus.timeadjustment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.dradania.gshockplus.application.CityInfo;
import com.dradania.gshockplus.ble.client.DstWatchStateValuesCreator;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioCurrentTimeService;
import com.dradania.gshockplus.ble.common.IGshockplusServer;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.util.TimeZone;

/**
 * 補正データ送信処理のサーバー
 */
public class TimeAdjustmentServer implements IGshockplusServer {
	
	/** サービス */
	private final GattClientService mGattClientService;

	/** DST値設定用 タイムブロードキャスレシーバー */
	private BroadcastReceiver mDSTBroadcastReceiver = null;
	/** TimeZone値設定用 タイムブロードキャスレシーバー */
	private BroadcastReceiver mTimeZoneBroadcastReceiver = null;
	
	/** デバイスタイプ */
	private final GshockplusUtil.DeviceType mDeviceType;
	
	/**
	 * コンストラクタ
	 * @param service GattClientService
	 * @param deviceType DeviceType
	 */
	public TimeAdjustmentServer(GattClientService service, GshockplusUtil.DeviceType deviceType) {
		mGattClientService = service;
		mDeviceType = deviceType;
	}
	
	/**
	 * BLE接続を完了した後に呼び出される
	 * @param connectType 接続タイプ
	 */
	@Override
	public void onFinishedConfiguration(GattClientService.ConnectType connectType) {

		{  // DST補正
			// ACTION_TIME_TICK arrives once a minute, so the DST state is polled every minute
			// rather than waiting for a dedicated transition broadcast.
			IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
			// The receiver's field initializer calls inDaylightTime at construction, so the
			// baseline is the state at configuration time.
			mDSTBroadcastReceiver = new DSTBroadcastReceiver();
			ContextCompat.registerReceiver(mGattClientService, mDSTBroadcastReceiver, filter,
					ContextCompat.RECEIVER_EXPORTED);
		}
		{  // TimeZone補正
			IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
			mTimeZoneBroadcastReceiver = new TimeZoneBroadcastReceiver();
			ContextCompat.registerReceiver(mGattClientService, mTimeZoneBroadcastReceiver, filter,
					ContextCompat.RECEIVER_EXPORTED);
		}
	}
	
	/**
	 * BLE切断を時に呼び出される
	 */
	@Override
	public void close() {
		// Each receiver is unregistered and nulled only if still set, because Android throws
		// IllegalArgumentException when a receiver that is not registered is unregistered; this
		// lets sendTimeData and a later disconnect both call close.
		if(mDSTBroadcastReceiver != null) {
			mGattClientService.unregisterReceiver(mDSTBroadcastReceiver);
			mDSTBroadcastReceiver = null;
		}
		if(mTimeZoneBroadcastReceiver != null) {
			mGattClientService.unregisterReceiver(mTimeZoneBroadcastReceiver);
			mTimeZoneBroadcastReceiver = null;
		}
	}
	
	/**
	 * DST補正用 タイムブロードキャスレシーバークラス
	 */
	private class DSTBroadcastReceiver extends BroadcastReceiver {

		/** 現在、サマータイム中かどうか */
		private boolean mIsDaylightTime = inDaylightTime();
		
		/**
		 * コンストラクタ
		 */
		public DSTBroadcastReceiver() {
		}

		/**
		 * onReceive
		 * @param context コンテキスト
		 * @param intent インテント
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean before = mIsDaylightTime;
			
			mIsDaylightTime = inDaylightTime();
						
			Log.d(Log.Tag.OTHER, "update inDaylightTime. before=" + before + ", after=" + mIsDaylightTime);
			
			// Only a transition triggers a send. For example, a baseline of false followed by a
			// tick that reads true sends reason 0x00, while two successive ticks that both read
			// true send nothing.
			if(before != mIsDaylightTime) {
				sendTimeData((byte)0x00);
			}
		}
	}
	
	/**
	 * TimeZone補正用 ブロードキャストレシーバー定
	 */
	private class TimeZoneBroadcastReceiver extends BroadcastReceiver {
		
		/** 現在のタイムゾーン */
		private TimeZone mTimeZone = TimeCorrectInfo.getDeviceTimeZone();
		
		/**
		 * コンストラクタ
		 */
		public TimeZoneBroadcastReceiver() {
		}

		/**
		 * onReceive
		 * @param context コンテキスト
		 * @param intent インテント
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			TimeZone before = mTimeZone;
			
			// The new reading becomes the baseline even when the comparison below is skipped.
			mTimeZone = TimeCorrectInfo.getDeviceTimeZone();
			
			// If either zone is null, this broadcast is ignored without sending. A later non-null
			// change is then compared against whatever was stored here.
			if(before != null && mTimeZone != null) {
				String beforeId = before.getID();
				String afterId = mTimeZone.getID();

				Log.d(Log.Tag.OTHER, "update TimeZone. before=" + beforeId + ", after=" + afterId);
				
				// Zones are compared by ID string, not by object reference. A change from
				// "Asia/Tokyo" to "Europe/London" sends a correction, and a re-read of the same ID
				// does not.
				if(!beforeId.equals(afterId)) {
					sendTimeData((byte)0x00);
				}
			}
		}
	}
	
	/**
	 * サマータイム中かどうかを取得
	 * @return true:サマータイム中、false:サマータイムではない
	 */
	private boolean inDaylightTime() {
		// The home city is resolved from the default time zone, and that city's own summer-time
		// rule is preferred over the phone's.
		CityInfo ci = DstWatchStateValuesCreator.getHTCityInfo(mGattClientService, TimeCorrectInfo.getInstance().getDefaultTimeZone());
		// 都市が特定できない場合はスマートフォンのタイムゾーンで判断
		if(ci.getCityNo() == DstWatchStateValuesCreator.CITY_NO_UNSUPPORT) {
			// Fallback: the phone zone's DST flag at the current date is used.
			return TimeCorrectInfo.getInstance().getDefaultTimeZone().inDaylightTime(TimeCorrectInfo.getInstance().currentDate());
		}
		
		return ci.isSummerTime(mGattClientService, mDeviceType);
	}
	
	/**
	 * 補正データ送信
	 * @param reason 送信理由
	 */
	private void sendTimeData(byte reason) {
		Log.d(Log.Tag.USER, "sendTimeData : " + reason);
		
		// 各種ブロードキャストレシーバーの無効化
		close();
		
		// タイム合わせ処理
		RemoteCasioCurrentTimeService casioCurrentTimeService
			= mGattClientService.getCasioCurrentTimeService();
		// The receivers were already unregistered above, so if no time service is available the
		// correction is dropped and not retried on later broadcasts.
		if(casioCurrentTimeService != null) {
			casioCurrentTimeService.writeCurrentTime(reason, 1);
		}
	}
	
}
