/*
 * Links this app to a separate companion package through explicit broadcasts and a content
 * provider. Server is the connection hook. After BLE configuration it reads the connected watch's
 * type, and for GMIX_GBA_400 it marks Provider as connected and, when the app-control preference
 * equals APP_CONTROL_NAME, broadcasts an allow command. On close it sends forbid under the same
 * preference check and marks Provider as disconnected. Provider answers queries on its status path
 * from a static volatile flag and the paired-watch list, and notifies observers of the status URI
 * whenever the flag changes. Static helpers check installation, launch the package, and send
 * command or button broadcasts.
 */
package com.dradania.gshockplus.util;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.common.IGshockplusServer;

import java.util.Arrays;
import java.util.List;

/**
 * G'MIX 専用のクラスです。<br>
 *
 */
public class GMix {
	/** アプリ制御名 */
	public static final String APP_CONTROL_NAME = "G'MIX";
	/** アプリ制御名 無効 */
	public static final String APP_CONTROL_NAME_DISNABLE = "-----";
	/** パッケージ名 */
	public static final String PACKAGE_NAME = "com.dradania.gmixapp";
	/** レシーバクラス名 */
	public static final String RECEIVER_NAME = "com.dradania.gmixapp.GshockAppCmdReceiver";
	/** Intent アクション：G'MIX */
	private static final String ACTION_GMIX = "com.dradania.gshockplus.intent.action.GMIX";
	/** Intent アクション：G'MIXコントロールイベント */
	private static final String ACTION_GMIX_CTRL_EVENT = "com.dradania.gshockplus.intent.action.GMIX_CTRL_EVENT";
	/** Intent アクション：楽曲ファイルタイトル書き込み */
	public static final String ACTION_WRITE_MUSIC_TITLE = "com.dradania.gshockplus.intent.action.WRITE_MUSIC_TITLE";
	/** Extra デバイス情報 */
	public static final String EXTRA_DEVICE_INFORMATION = "com.dradania.gshockplus.intent.extra.DEVICE_INFORMATION";
	/** Extra コマンド */
	private static final String EXTRA_COMMAND_ID = "com.dradania.gshockplus.intent.extra.COMMAND_ID";
	/** Extra ボタン */
	private static final String EXTRA_BUTTON_NUMBER = "com.dradania.gshockplus.intent.extra.BUTTON_NUMBER";
	/** Extra タイトル */
	public static final String EXTRA_TITLE = "com.dradania.gshockplus.intent.extra.TITLE";
	/**
	 * G'MIX アプリコマンド：禁止
	 * @see GMix#ACTION_GMIX
	 */
	public static final int EXTRA_COMMAND_ID_FORBID = 0x00;
	/**
	 * G'MIX アプリコマンド：許可
	 * @see GMix#ACTION_GMIX
	 */
	public static final int EXTRA_COMMAND_ID_ALLOW = 0x01;
	/**
	 * G'MIX アプリコマンド：検索
	 * @see GMix#ACTION_GMIX
	 */
	public static final int EXTRA_COMMAND_ID_SEARCH = 0x02;
	/**
	 * 楽曲ファイルタイトル書き込み *FAILED値
	 * @see GMix#ACTION_WRITE_MUSIC_TITLE
	 */
	public static final String TITLE_SEARCH_FAILED_MSG = "*FAILED";
	
	/**
	 * コンストラクタ
	 */
	private GMix() {
	}

	/**
	 * G'MIXがインストールされているかどうか
	 * @param context コンテキスト
	 * @return インストールされている場合:true、そうでない場合:false
	 */
	public static boolean isInstalledApplication(Context context) {
 		// getApplicationInfo throws NameNotFoundException when the package is absent, which is the
 		// only path that turns the result false.
 		boolean result = true;
		
 		PackageManager pm = context.getPackageManager();
		try {
			pm.getApplicationInfo(PACKAGE_NAME, PackageManager.GET_META_DATA);
		}
		catch(PackageManager.NameNotFoundException e) {
			result = false;
		}
		return result;
	}

	/**
	 * G'MIXを起動します
	 * @param context コンテキスト
	 */
	public static void startGMixApp(Context context) {
		Log.d(Log.Tag.OTHER, "startGMixApp");
		PackageManager pm = context.getPackageManager();
		// Any exception from resolving or starting the launch intent is logged and swallowed, so
		// callers get no signal of failure.
		try {
			 // G'MIXアプリ起動
			 context.startActivity(pm.getLaunchIntentForPackage(GMix.PACKAGE_NAME));
		 } catch (Exception e) {
			Log.w(Log.Tag.OTHER, "catch:", e);
		}
	}
	
	/**
	 * G'MIXへのブロードキャストを送信します
	 * @param context コンテキスト
	 * @param device BluetoothDevice
	 * @param command G'MIX アプリコマンド ID <ul>
	 * 		<li>EXTRA_COMMAND_ID_FORBID 禁止
	 * 		<li>EXTRA_COMMAND_ID_ALLOW 許可
	 * 		<li>EXTRA_COMMAND_ID_SEARCH　検索
	 * </ul>
	 */
	public static void sendGMixBroadcast(
			Context context, BluetoothDevice device, int command) {
		Log.d(Log.Tag.OTHER, "sendGMixBroadcast command=" + command);
		Intent intent = new Intent(ACTION_GMIX);
		// The explicit component delivers the intent only to the named receiver, and the
		// permission passed to sendBroadcast requires that receiver to hold it.
		intent.setComponent(new ComponentName(PACKAGE_NAME, RECEIVER_NAME));
		// device must be non-null, since its address is read to identify the watch to the
		// receiver.
		intent.putExtra(EXTRA_DEVICE_INFORMATION, device.getAddress());
		intent.putExtra(EXTRA_COMMAND_ID, command);
		context.sendBroadcast(intent, "com.dradania.gshockplus.permission.WATCH");
	}

	/**
	 * G'MIXへのブロードキャストを送信します
	 * @param context コンテキスト
	 * @param device BluetoothDevice
	 * @param button ボタン ID
	 */
	public static void sendGMixCtrlEventBroadcast(
			Context context, BluetoothDevice device, int button) {
		Log.d(Log.Tag.OTHER, "sendGMixCtrlEventBroadcast button=" + button);
		Intent intent = new Intent(ACTION_GMIX_CTRL_EVENT);
		intent.setComponent(new ComponentName(PACKAGE_NAME, RECEIVER_NAME));
		// Same delivery rules as sendGMixBroadcast, but the extra carries a button number instead
		// of a command ID.
		intent.putExtra(EXTRA_DEVICE_INFORMATION, device.getAddress());
		intent.putExtra(EXTRA_BUTTON_NUMBER, button);
		context.sendBroadcast(intent, "com.dradania.gshockplus.permission.WATCH");
	}

    /**
     * G-Miximatorアプリ用コンテントプロバイダー <br>
     * 接続状態を問い合わせるために存在する
     */
    public static class Provider extends ContentProvider {
    	
    	/** コンテントプロバイダIF情報：IF(接続状態結果) */
    	private static final String SEGMENT_STATUS = "status";
		/** コンテントプロバイダIF情報：カラム(接続状態) */
		private static final String COLUMN_CONNECTED = "connected";
		/** コンテントプロバイダIF情報：カラム(G-Miximator制御の可不可) */
		private static final String COLUMN_CONNECTED_AT_ONCE = "connected_at_once";
		
    	/** コンテントプロバイダIF情報：AUTHORITIES名 */
		private static final String AUTHORITIES = "com.dradania.gba400plus.gmixprovider";
		/** コンテントプロバイダIF情報：接続状態変更の通知先URI */
		private static final Uri CONTENT_URI_STATUS = Uri.parse("content://" + AUTHORITIES + "/status");
		/** 接続状態 */
		private static volatile boolean sConnected = false;
		
        /**
         * 接続状態更新
         * @param context コンテキスト
         * @param connected 接続状態 true:接続、false:未接続
         */
        static void updateConnected(Context context, boolean connected) {
        	// The flag is written before notifyChange so that observers that re-query on the
        	// notification read the new value; volatile makes the write visible to provider query
        	// threads.
        	sConnected = connected;
            context.getContentResolver().notifyChange(CONTENT_URI_STATUS, null);
        }
		
		@Override
		public boolean onCreate() {
			return true;
		}
		
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			Cursor cursor = null;
	        List<String> segments = uri.getPathSegments();
	        // Only a URI whose first path segment is "status" produces data.
	        if (segments.size() > 0) {
	            String nameSegment = segments.get(0);
	            if (SEGMENT_STATUS.equals(nameSegment)) {
	            	if(SEGMENT_STATUS.equals(segments.get(0))){
	            		cursor = queryStatus(projection);
	            	}
	            }
	        }
	        // Unknown paths, and a status projection naming neither known column, yield an empty
	        // cursor with no columns, so query itself never returns null.
	        if (cursor == null) {
	            cursor = new MatrixCursor(new String[] {});
	        }
	        return cursor;
	    }
		
		/**
		 * 接続状態結果作成
		 * @param projection カラム名
		 * @return 結果IF
		 */
		private Cursor queryStatus(String[] projection) {
			Cursor result = null;
			boolean firstColumn = false;
			boolean secondColumn = false;
			
			// A null projection means all columns, following the ContentProvider convention.
			if (projection == null) {
				firstColumn = true;
				secondColumn = true;
			}
			else {
				List<String> columns = Arrays.asList(projection);
				if (columns.contains(COLUMN_CONNECTED)) {
					firstColumn = true;
				}
				if (columns.contains(COLUMN_CONNECTED_AT_ONCE)) {
					secondColumn = true;
				}
			}
			// A column that was not requested is left false and is not emitted below.
			boolean connected = false;
			if (firstColumn) {
				connected = sConnected;
			}
			boolean connectedAtOnce = false;
			if (secondColumn) {
				// connected_at_once is true when any paired watch's device name maps to
				// GMIX_GBA_400, whether or not that watch is connected now. The application
				// context must be a GshockplusApplicationBase for the cast.
				Context context = getContext();
				if (context != null) {
					// ペアリング済みの時計に G'MIX 対応機種があるか
					for (WatchInfo info : ((GshockplusApplicationBase) context
							.getApplicationContext()).getDBHelper().getPairedWatchInfoList()) {
						GshockplusUtil.DeviceType deviceType = GshockplusUtil.DeviceType.getDeviceType(info
								.getDeviceName());
						if (deviceType == GshockplusUtil.DeviceType.GMIX_GBA_400) {
							connectedAtOnce = true;
							break;
						}
					}
				}
			}
			
			// Each branch builds a one-row cursor holding only the requested columns, with
			// booleans as 1 or 0. For example, a projection of {"connected"} while connected gives
			// one column and one row with value 1.
			if (firstColumn && secondColumn) {
				MatrixCursor cursor = new MatrixCursor(new String[] {
						COLUMN_CONNECTED, COLUMN_CONNECTED_AT_ONCE }, 1);
				cursor.addRow(new Object[] {(connected ? 1 : 0), (connectedAtOnce ? 1 : 0) });
				result = cursor;
			} else if (firstColumn) {
				MatrixCursor cursor = new MatrixCursor(new String[] { COLUMN_CONNECTED }, 1);
				cursor.addRow(new Object[] {(connected ? 1 : 0)  });
				result = cursor;
			} else if (secondColumn)
			{
				MatrixCursor cursor = new MatrixCursor(new String[] {COLUMN_CONNECTED_AT_ONCE }, 1);
				cursor.addRow(new Object[] {(connectedAtOnce ? 1 : 0) });
				result = cursor;
			}

			// This is null when neither known column was requested; query replaces it with an
			// empty cursor.
			return result;
		}

        @Override
		public String getType(Uri uri) {
            // Only query is supported; getType and every write operation throw.
            throw new UnsupportedOperationException();
        }
		
        @Override
		public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }
		
        @Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }
        
        @Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        	 throw new UnsupportedOperationException();
        }
    }
    
    /**
     * G'MIXサーバクラス(G'MIX 許可、禁止コマンド)<br>
     *    
     */
    public static class Server implements IGshockplusServer {
		
		/** サービス */
		private final GattClientService mGattClientService;
		/** BluetoothDevice */
		private BluetoothDevice mDevice = null;
		/** DeviceType */
		private GshockplusUtil.DeviceType mDeviceType = null;
		
		/**
		 * コンストラクタ
		 * @param service サービス
		 */
		public Server(GattClientService service) {
			mGattClientService = service;
		}
		
		@Override
		public void onFinishedConfiguration(GattClientService.ConnectType connectType) {
			// The device and its type are kept in fields so that close can address the same watch.
			mDevice = mGattClientService.getConnectionDevice();
			if(null != mDevice) {
				WatchInfo watchInfo = mGattClientService.getWatchInfo(mDevice);
				if(null != watchInfo) {
					mDeviceType = (null == mDevice ? null : watchInfo.getDeviceType());
					// Only the GMIX_GBA_400 type updates the provider; other watches leave the
					// connected flag untouched.
					if(GshockplusUtil.DeviceType.GMIX_GBA_400 == mDeviceType) {
						// 接続状態更新
						Provider.updateConnected(mGattClientService, true);
						// The allow command is sent only when the stored app-control name equals
						// APP_CONTROL_NAME. Any other value, such as APP_CONTROL_NAME_DISNABLE,
						// still marks the provider as connected but sends nothing.
						if(APP_CONTROL_NAME.equals(GshockplusPrefs.getAppControlName(mGattClientService))) {
							// 許可コマンド送信
							GMix.sendGMixBroadcast(mGattClientService, mDevice, EXTRA_COMMAND_ID_ALLOW);
						}
					}
				}
			}
		}
		
		@Override
		public void close() {
			// close acts on the type stored by the last onFinishedConfiguration, which is not
			// cleared here. The preference is re-read now, so it may differ from its value at
			// connect time. The forbid broadcast goes out before the provider flag drops to false.
			if(GshockplusUtil.DeviceType.GMIX_GBA_400 == mDeviceType) {
				if(APP_CONTROL_NAME.equals(GshockplusPrefs.getAppControlName(mGattClientService))) {
					// 禁止コマンド送信
					GMix.sendGMixBroadcast(mGattClientService, mDevice, EXTRA_COMMAND_ID_FORBID);
				}
				// 接続状態更新
				Provider.updateConnected(mGattClientService, false);
			}
		}
    }
    
}
