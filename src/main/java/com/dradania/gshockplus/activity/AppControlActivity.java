/*
 * Lists the installed apps that receive media-button broadcasts, with G'MIX first when installed,
 * so the user can pick which app the connected watch's App Control drives. The choice is sent to
 * the watch through a More Alert Notification write and saved to preferences only after the write
 * succeeds. When the service connects, the activity loads the list, listens for App Control and
 * package-removal events and, on devices with high-performance mode, reads the Watch Features
 * setting bytes to drive an extra switch row. All work shares one spinner whose owner is chosen by
 * priority. Each BLE request pairs a listener with a delayed timeout message, and whichever
 * arrives first claims the result.
 */
package com.dradania.gshockplus.activity;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.AppControlInfo;
import com.dradania.gshockplus.ble.client.AppControlServer;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.gshockplus.ble.client.RemoteMoreAlertNotificationService;
import com.dradania.gshockplus.util.GMix;
import com.dradania.gshockplus.util.GshockplusDBHelper;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.view.AlertDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements both dialog callbacks so the numbered dialogs below send positive clicks and
 * dismissals back to onClickPositiveButton and onDismiss.
 */
public class AppControlActivity extends GshockplusActivityBase implements AlertDialogFragment.ICallback,
		AlertDialogFragment.IDismissListener {
	/**
	 * ダイアログのID
	 */
	private static final int DEFAULT_DIALOG_NO = 0;
	/**
	 * Dialog numbers are passed when a dialog is shown and come back in the callbacks;
	 * DEFAULT_DIALOG_NO has no case there, so closing such a dialog triggers nothing further.
	 */
	private static final int DIALOG_NUMBER_OPEN_DOWNLOAD_SITE = 1;
	private static final int DIALOG_READ_ERROR = 2;
	private static final int DIALOG_HIGH_PERFORMANCE_ON = 3;
	private static final int DIALOG_HIGH_PERFORMANCE_ON_RECONNECT = 4;
	private static final int DIALOG_HIGH_PERFORMANCE_OFF_RECONNECT = 5;
	/**
	 * Row 0 of the list is the header layout, so list position p maps to mAppControlInfos index p
	 * - 1.
	 */
	private static final int INDEX_SPACE = 0;
	/**
	 * コンテキストメニューのID
	 */
	private static final int MENU_DELETE = 1;


	/**
	 * Non-null exactly while the spinner is on screen; showProgress creates it and sets it back to
	 * null.
	 */
	private ProgressDialog mProgressDialog = null;

	/**
	 * 処理中のタスクの優先度（重要度）
	 */
	private enum ShowProgressType {
		/**
		 * Lower priority than BLUETOOTH, so finishing a list load cannot close a spinner that a
		 * BLE request has taken over.
		 */
		LOAD_LIST(0), // アプリ一覧の読み込み
		BLUETOOTH(1); // BLE通信
		ShowProgressType(int aPriority) {
			mPriority = aPriority;
		}
		/**
		 * Compared in showProgress; the larger value takes ownership of the spinner.
		 */
		public final int mPriority;
	}

	/**
	 * 現在処理中のタスクの優先度（値が大きい方が優先）
	 */
	private ShowProgressType mShowProgressType = null;

	/** アプリケーションコントロール情報リスト */
	private final List<AppControlInfo> mAppControlInfos = new ArrayList<>();
	private AppListAdapter mAdapter;
	/**
	 * 更新処理等のリクエストを待たせるタイムアウト
	 */
	private static final long PROGRESS_TIMEOUT = 50000;
	/**
	 * Each BLE request arms its own 20-second timeout message; the 50-second progress timeout is a
	 * separate fallback that closes the spinner itself.
	 */
	private static final int REQUEST_TIMEOUT = 20 * 1000;
	/**
	 * Server callbacks are moved to the UI thread before touching views. A name change ends the
	 * BLUETOOTH wait that resetAppControl starts, and a registration reloads the app list.
	 */
	private final AppControlServer.IAppControlServerListener mAppControlServerListener = new AppControlServer.IAppControlServerListener() {
		@Override
		public void onChangedAppControlName(String app) {
			Log.d(Log.Tag.USER, "onChangedAppControlName app=" + app);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showProgress(false, ShowProgressType.BLUETOOTH);
					mAdapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onRegisterAppControl(String app) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new LoadAppControlInfoListTask().execute();
				}
			});
		}
	};
	/**
	 * Any package removal reloads the whole list; the intent's package is not inspected.
	 */
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// アプリが削除された時
			new LoadAppControlInfoListTask().execute();
		}
	};
	private GshockplusDBHelper mDbHelper;

	/**
	 * コンストラクタ
	 */
	public AppControlActivity() {
		// Starts as NO_DATA until onServiceConnected picks a screen type from the connected
		// device.
		super(ScreenType.NO_DATA);
	}

	/**
	 * 処理中ダイアログを消す
	 */
	private final Runnable mCloseProgressTask = new Runnable() {
		// Posted when the spinner is created. Passing the current type always matches it in
		// showProgress, so this closes the spinner whichever task owns it.
		@Override
		public void run() {
			// 既に終了している場合は何もしない
			if (!isFinishing()) {
				showProgress(false, mShowProgressType);
			}
		}
	};
	/**
	 * Created in onCreate and used only to post and cancel mCloseProgressTask.
	 */
	private Handler mUiHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_control);

		// Must exist before the showProgress call below, which posts the timeout task to it.
		mUiHandler = new Handler();

		// ListView
		final ListView lvApps = (ListView) findViewById(R.id.list_apps);
		mAdapter = new AppListAdapter();
		lvApps.setAdapter(mAdapter);
		lvApps.setOnItemClickListener(mOnItemClickListener);

		// The spinner appears at once, but the list load only starts when the GATT service
		// connects.
		showProgress(true, ShowProgressType.LOAD_LIST);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a spinner still showing so its window does not outlive the activity.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	protected void onServiceConnected(GattClientService aService) {
		GshockplusUtil.DeviceType deviceType = aService.getConnectionDeviceType();
		// An unknown (null) device type is treated as having no high-performance mode, so no
		// settings row is added.
		boolean enablePerformanceMode = ((deviceType != null) && deviceType.isEnableHighPerformanceMode());
		mAdapter.setShowAppControlSettings(enablePerformanceMode);

		setTitle((deviceType == GshockplusUtil.DeviceType.GMIX_GBA_400)
				? R.string.app_control_gmix : R.string.app_control_other);

		new LoadAppControlInfoListTask().execute();
		AppControlServer server = aService.getAppControlServer();
		if(server != null) {
			server.addListener(mAppControlServerListener);
		}

		// ACTION_PACKAGE_REMOVED carries a package: data URI, so the filter matches nothing
		// without this scheme.
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		ContextCompat.registerReceiver(this, mBroadcastReceiver, filter, ContextCompat.RECEIVER_EXPORTED);

		// Raises the spinner to BLUETOOTH priority, so the LOAD_LIST completion leaves it open;
		// only the read result or read error closes it.
		if(enablePerformanceMode) {
			showProgress(true, ShowProgressType.BLUETOOTH);
			requestReadWFSforBLE();
		}

		if (deviceType == GshockplusUtil.DeviceType.GMIX_GBA_400) {
			setScreenType(ScreenType.APP_CONTROL_GMIX);
		} else if (deviceType != null) {
			setScreenType(ScreenType.APP_CONTROL_OTHER);
		}
	}

	@Override
	protected void onServiceDisconnected(GattClientService aService) {
		AppControlServer server = aService.getAppControlServer();
		if(server != null) {
			server.removeListener(mAppControlServerListener);
		}

		// Pairs with the registration in onServiceConnected.
		unregisterReceiver(mBroadcastReceiver);
	}


	@Override
	public void finish() {
		// Passing the current type closes the spinner regardless of which task owns it.
		showProgress(false, mShowProgressType);
		super.finish();
	}

	/**
	 * 処理中ダイアログの表示状態を更新する<br>
	 * 「表示」を要求する場合、より優先度が高い処理中の場合のみ「非表示」を要求できる
	 * 
	 * @param aShowProgress 表示状態
	 * @param aType 処理中の種類（優先度の設定に使用）
	 */
	private void showProgress(boolean aShowProgress, ShowProgressType aType) {
		// 既に終了している場合は何もしない
		if (isFinishing()) {
			return;
		}

		// Example: LOAD_LIST shows, then BLUETOOTH shows, so the owner becomes BLUETOOTH; a later
		// LOAD_LIST hide is ignored because the types differ, and only the BLUETOOTH hide
		// dismisses. Shows never lower the owner's priority.
		final ShowProgressType currentType = mShowProgressType;
		if (aShowProgress) {
			// 表示状態を更新する順番チェック
			// - 表示してから非表示にしたのに表示！ とかで矛盾しないか
			// - Listを読み込み途中に、それより低い処理状態に変更されるとこまる
			if ((currentType == null) || currentType.mPriority < aType.mPriority) {
				mShowProgressType = aType;
			}

			// A single dialog is reused; further show requests only update the owner and do not
			// re-arm the timeout.
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setMessage(getString(R.string.waiting));
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();

				// 時間経っても消えない場合は消す
				mUiHandler.postDelayed(mCloseProgressTask, PROGRESS_TIMEOUT);
			}
		} else {

			// 現在の状態が更新されるべきタイミングならば処理を行う
			if (currentType == aType) {
				// Only the owning type can hide the spinner; a hide with no spinner showing
				// changes nothing.
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;

					mUiHandler.removeCallbacks(mCloseProgressTask);

					// Clearing the owner lets the next show request of any priority take it.
					mShowProgressType = null;
				}
			}
		}
	}

	private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> aParent, View aView, int aPosition, long aId) {
			// Position 0 is the header and position size + 1 is the settings row; the settings
			// row's switch handles its own input, so both are ignored here.
			if (aPosition == INDEX_SPACE || aPosition > mAppControlInfos.size()) {
				// 先頭アイコン部分は処理しない
				return;
			}
			switchControl(aPosition);
		}
	};

	
	private final View.OnClickListener mMarkClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The mark image is only visible on the selected non-G'MIX row, and tapping it opens
			// MusicActivity.
			startMusicActivity();
		}
	};

	private void startMusicActivity() {
		Intent intent = new Intent(this, MusicActivity.class);
		startActivityUnMultiple(intent);
	}

	/**
	 * アプリが存在するかチェックする
	 * @param app アプリID
	 * @return appが存在する場合はtrueが返ります。
	 */
	private boolean isInstalledApplication(String app) {
		PackageManager pm = getPackageManager();
		try {
			pm.getApplicationInfo(app, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	@Override
	public void onClickPositiveButton(int aDialogNumber) {
		// For the battery warning, the setting is written directly when App Control switching is
		// allowed; otherwise a reconnect prompt is shown first, and accepting it writes with the
		// app reset.
		switch (aDialogNumber) {
		case DIALOG_NUMBER_OPEN_DOWNLOAD_SITE:
			break;
		case DIALOG_READ_ERROR:
			finish();
			break;
		case DIALOG_HIGH_PERFORMANCE_ON:
		{
			if(GshockplusUtil.isEnableSwitchAppControl(this)) {
				requestWriteHighPerformance(true, false);
			} else {
				showDialog(R.string.reconnect_message, true, DIALOG_HIGH_PERFORMANCE_ON_RECONNECT);
			}
		}
			break;
		case DIALOG_HIGH_PERFORMANCE_ON_RECONNECT:
		{
			requestWriteHighPerformance(true, true);
		}
			break;
		case DIALOG_HIGH_PERFORMANCE_OFF_RECONNECT:
		{
			requestWriteHighPerformance(false, true);
		}
		}
	}

	@Override
	public void onDismiss(int aDialogNumber) {
		// Dismissing the battery warning continues exactly as accepting it. Dismissing a reconnect
		// prompt rebuilds the settings row, so the switch goes back to the state stored in
		// mBLEValue.
		switch (aDialogNumber) {
		case DIALOG_READ_ERROR:
			finish();
			break;
		case DIALOG_HIGH_PERFORMANCE_ON:
		{
			if(GshockplusUtil.isEnableSwitchAppControl(this)) {
				requestWriteHighPerformance(true, false);
			} else {
				showDialog(R.string.reconnect_message, true, DIALOG_HIGH_PERFORMANCE_ON_RECONNECT);
			}
		}
		break;
		case DIALOG_HIGH_PERFORMANCE_ON_RECONNECT:
		{
			mAdapter.notifyDataSetChanged();
		}
			break;
		case DIALOG_HIGH_PERFORMANCE_OFF_RECONNECT:
		{
			mAdapter.notifyDataSetChanged();
		}
		}
	}

	/**
	 * G'MIX is sent a 0 broadcast before the write; a successful write to G'MIX later sends 1.
	 */
	private void switchControl(int aPosition) {
		GattClientService service = getGattClientService();
		if (service == null) {
			return;
		}

		BluetoothDevice device = service.getConnectionDevice();
		if (device != null) {
			GMix.sendGMixBroadcast(this, device, 0);
		}

		String name = getAppControlNameFromPosition(aPosition);
		requestWriteMansMoreAlertForLong(getAppControlIdFromPosition(aPosition), name, false);
	}

	/**
	 * 指定位置のApp Control用のアプリ名を取得する
	 * @param aPosition 指定位置
	 * @return App Control用のアプリ名
	 */
	private String getAppControlNameFromPosition(int aPosition) {
		// The name sent to the watch is "G'MIX" for the G'MIX package if installed and "-----" if
		// not; every other app shares one string resource.
		String aPackageName = mAppControlInfos.get(aPosition - 1).getPackageName();

		if(aPackageName.equals("com.dradania.gmixapp")) {
			if (GMix.isInstalledApplication(this)) {
				return "G'MIX";
			} else {
				return "-----";
			}
		} else  {
			return getString(R.string.gatt_name_of_application);
		}
	}

	/**
	 * 指定位置のApp Control用アプリID(PackageName)を取得する
	 * @param aPosition 指定位置
	 * @return App Control用アプリID(PackageName)
	 */
	private String getAppControlIdFromPosition(int aPosition) {
		return mAppControlInfos.get(aPosition - 1).getPackageName();
	}

	/**
	 * Builds the list off the UI thread and swaps it into mAppControlInfos on the UI thread.
	 */
	private class LoadAppControlInfoListTask extends AsyncTask<Void, Void, List<AppControlInfo>> {

		@Override
		protected void onPreExecute() {
			showProgress(true, ShowProgressType.LOAD_LIST);
		}

		@Override
		protected List<AppControlInfo> doInBackground(Void... params) {
			// With no service or server, an empty list is returned, so onPostExecute clears the
			// rows.
			GattClientService service = getGattClientService();
			if (service == null) {
				return Collections.emptyList();
			}
			AppControlServer appControlServer = service.getAppControlServer();
			if(appControlServer == null) {
				return Collections.emptyList();
			}
			Log.d(Log.Tag.OTHER, "LoadAppControlInfoListTask.doInBackground()");

			// An app can declare several media-button receivers; the map keeps the first one seen
			// per package so each app appears once.
			Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			final PackageManager pm = getPackageManager();
			List<ResolveInfo> infos = pm.queryBroadcastReceivers(intent,
					PackageManager.MATCH_ALL | PackageManager.GET_META_DATA | PackageManager.GET_RESOLVED_FILTER);
			Map<String, ResolveInfo> map = new HashMap<>();
			for (ResolveInfo info : infos) {
				if(!map.containsKey(info.activityInfo.packageName)) {
					map.put(info.activityInfo.packageName, info);
				}
			}
			List<ResolveInfo> uniqueInfos = new ArrayList<>(map.values());
			// String.compareTo is case-sensitive, so a label "Zed" sorts before "alpha".
			Collections.sort(uniqueInfos, new Comparator<ResolveInfo>() {
				@Override
				public int compare(ResolveInfo a1, ResolveInfo a2) {
					return a1.activityInfo.loadLabel(pm).toString().compareTo(a2.activityInfo.loadLabel(pm).toString());
				}
			});

			List<AppControlInfo> appControlInfoList = new ArrayList<>();

			// G'MIX is added before the sorted apps, so it is always row 1 when installed.
			if (GMix.isInstalledApplication(service)) {
				appControlInfoList.add(new AppControlInfo("com.dradania.gmixapp", "G'MIX"));
				Log.d(Log.Tag.OTHER, "  com.dradania.gmixapp");
			}

			for(ResolveInfo info : uniqueInfos) {
					appControlInfoList.add(new AppControlInfo(
							info.activityInfo.packageName,
							info.activityInfo.loadLabel(pm).toString()));
					Log.d(Log.Tag.OTHER, "  " + info.activityInfo.packageName);
			}

			return appControlInfoList;
		}

		@Override
		protected void onPostExecute(List<AppControlInfo> aResult) {
			// Closes only a spinner owned by LOAD_LIST; a BLUETOOTH spinner stays up.
			showProgress(false, ShowProgressType.LOAD_LIST);

			mAppControlInfos.clear();
			// The overridden notifyDataSetChanged also recomputes the checked index against the
			// new list.
			mAppControlInfos.addAll(aResult);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds the rows: header, one row per app, and an optional settings row at the end. Views are
	 * inflated on every call and convertView is ignored.
	 */
	private class AppListAdapter extends BaseAdapter {
		private final LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		private final PackageManager mPackageManager = getPackageManager();
		/**
		 * List position of the app saved in preferences, already offset by the header row, or -1
		 * if none matches.
		 */
		private int mCheckedIndex;
		private boolean mShowAppControlSettings;

		public AppListAdapter() {
			super();
			// The list is still empty here, so this yields -1.
			updateCheckedIndex();
		}

		public void setShowAppControlSettings(boolean enable) {
			mShowAppControlSettings = enable;
			// The divider is hidden while the settings row is shown.
			findViewById(R.id.divider).setVisibility(enable ? View.GONE : View.VISIBLE);
			notifyDataSetChanged();
		}

		/**
		 * 選択しているAppControlを更新する
		 */
		private void updateCheckedIndex() {
			// Example: a saved id that matches list index 2 gives mCheckedIndex 3.
			mCheckedIndex = -1;
			String appControlAppId = GshockplusPrefs.getAppControlAppId(AppControlActivity.this);
			for (int i = 0; i < mAppControlInfos.size(); ++i) {
				if (mAppControlInfos.get(i).getPackageName().equals(appControlAppId)) {
					mCheckedIndex = i + 1;
					break;
				}
			}
		}

		/**
		 * 選択中のApp ControlリストのIndexを取得する
		 * @return 選択中のApp ControlリストのIndex
		 */
		public int getCheckedIndex() {
			return mCheckedIndex;
		}

		/**
		 * 指定Indexが選択されているかどうかを取得する
		 * @param aIndex 指定Index
		 * @return 選択されていればtrue 選択されていなければfalse
		 */
		public boolean isChecked(int aIndex) {
			// -1 never counts as checked.
			return (0 <= aIndex) && (aIndex == mCheckedIndex);
		}

		@Override
		public boolean isEnabled(int position) {
			// 全てのアイテムの選択を有効にする。TOPの項目はグレーアウトにしない為。
			return true;
		}

		@Override
		public int getCount() {
			// Example: 3 apps with settings shown give 5 rows: header 0, apps 1 to 3, settings 4.
			return mAppControlInfos.size() + 1 + (mShowAppControlSettings ? 1 : 0);
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public void notifyDataSetChanged() {
			// Keeps mCheckedIndex, which resetAppControl reads, in step with the list and
			// preferences after every refresh.
			super.notifyDataSetChanged();

			// 一覧を更新した場合にApp Controlで選択しているアプリのIndexを更新する
			updateCheckedIndex();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.d(Log.Tag.OTHER, "getView() position=" + position);
			// 最初の行は先頭用のレイアウトを表示する
			if (position == 0) {
				return mInflater.inflate(R.layout.app_control_list_top, null);
			}

			// The settings row is always the last position.
			if(mShowAppControlSettings && position == getCount() - 1) {
				View settings = mInflater.inflate(R.layout.app_control_list_settings, null);

				// Until the Watch Features read succeeds, the switch keeps its layout default and
				// has no listener.
				if(mBLEValue != null) {

					Switch sw = settings.findViewById(R.id.switch_high_performance);
					// The old listener is removed before setChecked so setting the state from
					// mBLEValue does not open dialogs.
					sw.setOnCheckedChangeListener(null);
					sw.setChecked(RemoteCasioWatchFeaturesService.isBLEHighPerformanceMode(mBLEValue));
					sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
							Log.d(Log.Tag.USER, "on HighPerformance checked changed. checked=" + checked);
							// Turning the mode on always goes through the battery warning first.
							// Turning it off writes directly when switching is allowed; otherwise
							// it asks to reconnect and then writes with the app reset.
							if (checked) {
								showDialog(R.string.warning_battery_message, false, DIALOG_HIGH_PERFORMANCE_ON);
							} else {
								if(GshockplusUtil.isEnableSwitchAppControl(AppControlActivity.this)) {
									requestWriteHighPerformance(false, false);
								} else {
									showDialog(R.string.reconnect_message, true, DIALOG_HIGH_PERFORMANCE_OFF_RECONNECT);
								}
							}
						}
					});
				}

				return settings;
			}

			final View item = mInflater.inflate(R.layout.app_control_list_item, null);
			View imageCheck = item.findViewById(R.id.image_check);
			ImageView ivAppIcon = (ImageView) item.findViewById(R.id.image_app_icon);
			TextView tvAppCtrlName = (TextView) item.findViewById(R.id.text_app_ctrl_name);
			TextView tvAppName = (TextView) item.findViewById(R.id.text_app_name);
			View imageNoMark = item.findViewById(R.id.space_no_mark);
			View imageMark = item.findViewById(R.id.image_mark);

			imageMark.setOnClickListener(mMarkClickListener);

			// 先頭行の分だけずらしてリストを参照する
			AppControlInfo info  = mAppControlInfos.get(position - 1);
			Log.d(Log.Tag.OTHER, "  info=" + info.getPackageName());

			CharSequence ctrlName = info.getAppName();
			Drawable icon = null;

			// The installed app's label and icon replace the stored name; if the package is not
			// found, the icon stays null and the stored name is shown.
			if(info.getPackageName() != null) {
				try {
					ApplicationInfo appInfo = mPackageManager.getApplicationInfo(info.getPackageName(), PackageManager.GET_META_DATA);
					icon = appInfo.loadIcon(mPackageManager);
					ctrlName = appInfo.loadLabel(mPackageManager);
				} catch (PackageManager.NameNotFoundException e) {
					Log.d(Log.Tag.OTHER, "Application is not found. app:" + info.getPackageName());
				}
			}

			String appControlAppId = GshockplusPrefs.getAppControlAppId(AppControlActivity.this);
			String appControlName = GshockplusPrefs.getAppControlName(AppControlActivity.this);
			Log.d(Log.Tag.OTHER, "  appControlAppId=" + appControlAppId);
			Log.d(Log.Tag.OTHER, "  appControlName=" + appControlName);

			// 位置にG'MIXが設定されているか否か。
			boolean isSaveGMix = "com.dradania.gmixapp".contentEquals(info.getPackageName());

			// 位置に保存されているアプリが設定されているか否か。
			boolean isChecked = info.getPackageName().equals(appControlAppId);
			// The check mark is driven by the saved id in preferences, not by mCheckedIndex.
			imageCheck.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
			tvAppCtrlName.setText(ctrlName);
			ivAppIcon.setImageDrawable(icon);
			tvAppName.setText(isSaveGMix ? R.string.exclusive_music_player_app_name : R.string.gatt_name_of_application);

			tvAppName.setVisibility(View.GONE);
			// The mark that opens MusicActivity appears only on the selected row, and never on the
			// G'MIX row.
			imageMark.setVisibility(isChecked && !isSaveGMix ? View.VISIBLE : View.GONE);

			return item;
		}
	}

	/**
	 * Called after a successful settings write whose byte 9 is non-zero; it re-sends the selected
	 * app's name to the watch. The spinner stays up until onChangedAppControlName hides it, and
	 * each early return hides it instead.
	 */
	private void resetAppControl() {
		GattClientService service = getGattClientService();
		if (service == null) {
			showProgress(false, ShowProgressType.BLUETOOTH);
			return;
		}
		AppControlServer server = service.getAppControlServer();
		if(server == null) {
			showProgress(false, ShowProgressType.BLUETOOTH);
			return;
		}

		// An index below 1 means no listed app matches the saved selection.
		if (mAdapter.getCheckedIndex() < 1) {
			showProgress(false, ShowProgressType.BLUETOOTH);
			return;
		}
		String name = getAppControlNameFromPosition(mAdapter.getCheckedIndex());
		GshockplusPrefs.setNameOfApplication(this, name);

		server.switchAppControl(name);
	}

	private void requestWriteMansMoreAlertForLong(
			final String aPackageId,
			final String aValue, final boolean aFromReset) {
		Log.d(Log.Tag.BLUETOOTH, "start requestWriteMansMoreAlertForLong");
		final GattClientService service = getGattClientService();
		if (service == null) {
			Log.e(Log.Tag.BLUETOOTH, "requestWriteMansMoreAlertForLong() not found GattClientService.");
			showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
			return;
		}
		final RemoteMoreAlertNotificationService alertService = service.getMoreAlertNotificationService();
		if (alertService == null) {
			Log.e(Log.Tag.BLUETOOTH, "requestWriteMansMoreAlertForLong() not found More Alert Notification Service.");
			showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
			return;
		}

		showProgress(true, ShowProgressType.BLUETOOTH);

		// Message 1 is the timeout; it carries the listener in obj so the listener can be removed
		// when it fires.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 1:
						alertService.removeListener((RemoteMoreAlertNotificationService.IRemoteMoreAlertNotificationServiceListener) msg.obj);
						showProgress(false, ShowProgressType.BLUETOOTH);
						showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
						break;
					default:

						break;
				}
			}
		};
		final RemoteMoreAlertNotificationService.IRemoteMoreAlertNotificationServiceListener listener = new RemoteMoreAlertNotificationService.IRemoteMoreAlertNotificationServiceListener() {

			@Override
			public void onWriteMoreAlertForLong(final int aStatus) {
				alertService.removeListener(this);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// If the timeout already fired, a late result is ignored; removing the
						// message claims the result for this callback.
						if (handler.hasMessages(1)) {
							handler.removeMessages(1);
							showProgress(false, ShowProgressType.BLUETOOTH);
							if (aStatus == BluetoothGatt.GATT_SUCCESS) {
								// 通信におけるステータス正常
								if (aFromReset) {
									showWriteSuccessDialog();
								} else {
									// The selection is stored only after the watch accepts it,
									// then rows are redrawn to move the check mark.
									GshockplusPrefs.setAppControlName(AppControlActivity.this, aPackageId, aValue);
									mAdapter.notifyDataSetChanged();

									// G'MIXの場合、G'MIXにApp Controlになった事を通知する
									if ("G'MIX".equals(aValue)) {
										BluetoothDevice device = service.getConnectionDevice();
										if (device != null) {
											GMix.sendGMixBroadcast(AppControlActivity.this, device, 1);
										}
									}
								}
							} else {
								showWriteErrorDialog(aStatus);
							}
						}
					}
				});
			}
		};
		// The timeout is armed before the listener is added and the write starts, so a fast reply
		// still finds the message pending.
		handler.sendMessageDelayed(handler.obtainMessage(1, listener), REQUEST_TIMEOUT);
		alertService.addListener(listener);
		alertService.writeMoreAlertForLong((byte) 10, (byte) 1, aValue);
	}

	/**
	 * Bluetoothの「Watch Features Service」に対して、設定値を読み込む。<br>
	 * 結果はリスナあて。
	 */
	private void requestReadWFSforBLE() {
		Log.d(Log.Tag.BLUETOOTH, "start requestReadWFSforBLE");
		final GattClientService service = getGattClientService();
		if (service == null) {
			Log.e(Log.Tag.BLUETOOTH, "requestReadWFSforBLE() not found GattClientService.");
			showReadErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
			return;
		}
		final RemoteCasioWatchFeaturesService alertService = service.getCasioWatchFeaturesService();
		if (alertService == null) {
			Log.e(Log.Tag.BLUETOOTH, "requestReadWFSforBLE() not found Watch Features Service.");
			showReadErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
			return;
		}

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 1:
						alertService.removeListener((RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase) msg.obj);
						showReadErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
						break;
					default:
						break;
				}
			}
		};
		final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase reciever = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onReadSettingForBLE(final int aStatus, final byte[] aValue, boolean aFromCallback) {
				alertService.removeListener(this);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (handler.hasMessages(1)) {
							handler.removeMessages(1);
							if (aStatus == BluetoothGatt.GATT_SUCCESS) {
								// 通信におけるステータス正常
								showProgress(false, ShowProgressType.BLUETOOTH);
								// A copy is cached, so later changes to the caller's array do not
								// affect mBLEValue.
								mBLEValue = Arrays.copyOf(aValue, aValue.length);
								mAdapter.notifyDataSetChanged();
							} else {
								showReadErrorDialog(aStatus);
							}
						}
					}
				});
			}
		};
		handler.sendMessageDelayed(handler.obtainMessage(1, reciever), REQUEST_TIMEOUT);
		alertService.addListener(reciever);
		alertService.readCasioSettingForBLE();
	}

	/**
	 * Posts to the UI thread because callers may run elsewhere; closing the resulting dialog by
	 * either path finishes the activity.
	 */
	private void showReadErrorDialog(final int aStatus) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showProgress(false, ShowProgressType.BLUETOOTH);
				showReadErrorDialog(aStatus, DIALOG_READ_ERROR);
			}
		});
	}

	/**
	 * 高パフォーマンスモードの設定値をBluetoothの「Watch Features Service」に書き込む。<br>
	 * 結果はリスナあて。
	 * @param enable 高パフォーマンスモードを有効にするか
	 * @param resetApp App Controlの設定をリセットするか
	 */
	private void requestWriteHighPerformance(boolean enable, boolean resetApp) {
		// Edits a copy, so mBLEValue changes only after a successful write. This needs mBLEValue
		// to be non-null, and the switch that leads here is only wired once the read has filled
		// it.
		byte[] data = Arrays.copyOf(mBLEValue, mBLEValue.length);
		RemoteCasioWatchFeaturesService.setBLEHighPerformanceMode(data, enable);
		if(resetApp) {
			data[9] = 0;
		}
		requestWriteWFSforBLE(data);
	}
	private void requestWriteWFSforBLE(final byte[] aValue) {
		Log.d(Log.Tag.BLUETOOTH, "start requestWriteWFSforBLE");
		final GattClientService service = getGattClientService();
		if (service == null) {
			Log.e(Log.Tag.BLUETOOTH, "requestWriteWFSforBLE() not found GattClientService.");
			showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
			return;
		}
		final RemoteCasioWatchFeaturesService alertService = service.getCasioWatchFeaturesService();
		if (alertService == null) {
			Log.e(Log.Tag.BLUETOOTH, "requestWriteWFSforBLE() not found Watch Features Service.");
			showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
			return;
		}

		showProgress(true, ShowProgressType.BLUETOOTH);

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 1:
						alertService.removeListener((RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase) msg.obj);
						showProgress(false, ShowProgressType.BLUETOOTH);
						showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
						// Rebuilds the switch from the unchanged mBLEValue, so the user's toggle
						// is undone.
						mAdapter.notifyDataSetChanged();
						break;
					default:
						break;
				}
			}
		};
		final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase reciever = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onWriteSettingForBLE(final int aStatus, boolean aFromCallback) {
				alertService.removeListener(this);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (handler.hasMessages(1)) {
							handler.removeMessages(1);
							if (aStatus == BluetoothGatt.GATT_SUCCESS) {
								// The cache now holds the bytes the watch accepted.
								mBLEValue = aValue;
								// Example: a reset write zeroes byte 9 and goes straight to the
								// success dialog; a non-zero byte 9 keeps the spinner up while
								// resetAppControl re-sends the app name.
								if(aValue[9] != 0) {
									resetAppControl();
								} else {
									showWriteSuccessDialog();
									showProgress(false, ShowProgressType.BLUETOOTH);
								}
							} else {
								// 通信エラー
								showWriteErrorDialog(aStatus);
								showProgress(false, ShowProgressType.BLUETOOTH);
							}
							// Runs on success and on failure, so the switch always reflects
							// mBLEValue afterwards.
							mAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		};
		handler.sendMessageDelayed(handler.obtainMessage(1, reciever), REQUEST_TIMEOUT);
		alertService.addListener(reciever);
		alertService.writeCasioSettingForBLE(aValue);
	}
	/**
	 * Null until the first successful Watch Features read; replaced after each successful write.
	 */
	private byte[] mBLEValue = null;

	private void showWriteErrorDialog(final int aStatus) {
		showWriteErrorDialog(aStatus, DEFAULT_DIALOG_NO);
	}

	private void showWriteSuccessDialog() {
		showWriteSuccessDialog(DEFAULT_DIALOG_NO);
	}
}
