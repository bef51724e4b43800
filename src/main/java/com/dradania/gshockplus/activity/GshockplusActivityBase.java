/*
 * Base activity for the app's screens that binds each screen to the GATT client service and closes
 * the screen when the watch connection or Bluetooth state changes, depending on its ActivityType.
 * onCreate binds the service, and the ServiceConnection stores it, calls the subclass hook and
 * registers a state listener; onDestroy undoes this in reverse order. Dialog requests made while
 * the screen is paused are stored as one pending task and run in onResume. Screen transitions are
 * throttled to one per second, and a static flag carries a pending other-app-connection check from
 * a finishing screen into the next screen's onCreate. The startup route (terms, guide, top or
 * device selection) and the Bluetooth, location, exact-alarm and battery-optimization prompts are
 * also driven from here.
 */
package com.dradania.gshockplus.activity;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.application.PrivacySettings;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.common.BleConstants;
import com.dradania.gshockplus.ble.common.IOnConnectionStateChangeListener;
import com.dradania.gshockplus.location.LocationSettings;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.view.AlertDialogFragment;

import java.util.ArrayList;

/**
 * Subclasses pass a ScreenType, which is sent to analytics in onStart, and optionally an
 * ActivityType, which decides when the service listener closes the screen.
 */
public abstract class GshockplusActivityBase extends Activity {

    // region reqyest codeなど可変フィールド
    // Bluetooth有効化要求のリクエストコード
    private static final int REQUEST_CODE_BLUETOOTH_ENABLE = 9999;
    // Android12以降の正確なアラーム有効化の確認コード
    private static final int REQUEST_CODE_EXACT_ALARM_ENABLE = 9998;

    /**
     * KEEP never registers the connection listener and saves no reconnect check. FINISH_AUTO
     * finishes on any connection state change and on Bluetooth turning off.
     * FINISH_ON_CHANGE_CONNECTION finishes on a connection change but stays open when Bluetooth
     * turns off.
     */
    protected enum ActivityType {
    	KEEP,									// 接続状態によるfinish無し
    	FINISH_AUTO,							// 接続切断時にfinish
    	FINISH_ON_CHANGE_CONNECTION;	// 接続状態変更時にfinish（Bluetooth OFFではfinishしない）
    };
    /**
     * Fixed by the constructor; read by the service connection, the listener and
     * onSaveInstanceState.
     */
    private final ActivityType mActivityType;
    
    /**
     * Saved-state key. When it restores as true, the next service connection checks the link and
     * finishes the screen if it is DISCONNECTED.
     */
    private static final String KEY_CHECK_CONNECTING = "key_check_connecting";
    /**
     * Set to true only by startTopActivity and startGuidanceSelectDeviceActivity; the started
     * screen then runs the Bluetooth, location, alarm and battery prompts once its service
     * connects.
     */
    private static final String EXTRA_CHECK_BLUETOOTH_ENABLED = "extra_check_bluetooth_enabled";
    
    /**
     * Shared by all instances. finish or a throttled start sets it, and the next activity's
     * onCreate reads it, clears it and runs checkDisconnectOtherApp, so the check moves on to the
     * next screen.
     */
    private static volatile boolean sCheckDisconnectOtherApp = false;
    
	// 画面の遷移を抑制する時間（複数回の遷移を抑制）
    private static final long START_ACTIVITY_UN_MULTIPLE_MARGIN = 1000L;
	/**
	 * Uptime of the last throttled start. With last = 5000 and a margin of 1000, a call at 5600 is
	 * skipped (6000 > 5600), and a call at 6000 goes ahead.
	 */
	private long mCallStartActivityLastTime = 0L;

	/**
	 * Non-null only while a spinner is shown, so a second show request keeps the first dialog and
	 * its message.
	 */
	private ProgressDialog mProgressDialog = null;
    /**
     * Cached menu fragment; when null it is looked up by tag, which finds a fragment the framework
     * restored after recreation.
     */
    private Fragment mMenuFragment = null;

	// サービス接続時に接続状態を確認するフラグ
	private boolean mIsCheckConnecting = false;
	
	// サービス接続後に他アプリ接続確認の未判定フラグ
	private boolean mCheckDisconnectOtherAppOnServiceConnected = false;
	/**
	 * Dismissed by checkDisconnectOtherApp, finish and putCheckDisconnectOtherAppExtraIfNeeded;
	 * whether it is showing decides whether the check is carried to the next screen.
	 */
	private Dialog mCheckDisconnectOtherAppDialog = null;
	
	// 画面種別
    private ScreenType mScreenType;
	
	/**
	 * True from onResume until onPause; isForeground returns it to decide whether dialogs are
	 * shown now or deferred.
	 */
	private boolean mEnableUserEvent = false;
	
	// 画面が復帰してから処理したい（表示したい）タスク
	private Runnable mShowDialogTask = null;
	
	/**
	 * Set in the first onStart and not cleared, so setScreenType sends a tracker event right away
	 * only after onStart has sent the first one.
	 */
	private boolean mIsCalledOnStart = false;
	// endregion
	
	public GshockplusActivityBase(ScreenType screenType) {
		// FINISH_AUTO is the default, so a screen closes on any connection change unless it asks
		// otherwise.
		this(screenType, ActivityType.FINISH_AUTO);
	}

	public GshockplusActivityBase(ScreenType screenType, ActivityType activityType) {
		mScreenType = screenType;
		mActivityType = activityType;
	}

    // region service関連
	private GattClientService mService = null;
    /**
     * Receives the local binder. mService is set only after the finishing and reconnect checks
     * pass, so a screen that finishes here never calls the subclass hook or registers the
     * listener.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // A screen that is already closing ignores the service; mService stays null, so
            // onDestroy skips the listener removal and the hook.
            if (isFinishing()) {
                return;
            }
            
            GattClientService gattClientService = ((GattClientService.LocalBinder) service).getService();
            // Only true after a restore from saved state. A restored screen whose watch is already
            // disconnected closes instead of showing stale data.
            if (mIsCheckConnecting) {
            	mIsCheckConnecting = false;
            	if (gattClientService.getConnectionState() == GattClientService.ConnectionState.DISCONNECTED) {
            		// 切断されているのでfinish
            		finish();
            		return;
            	}
            }
            // Stored before the subclass hook so getGattClientService and the prompt helpers below
            // can already see the service.
            mService = gattClientService;
            
            Intent startIntent = getIntent();
            if (startIntent != null) {
            	// Bluetooth enabling, or the location check, is requested first; the alarm or
            	// battery prompt is then started without waiting for it.
            	if (startIntent.getBooleanExtra(EXTRA_CHECK_BLUETOOTH_ENABLED, false)) {
                    startRequestBluetoothEnableActivityIfNeeded();
            		// On Android 12 and later, exact alarms must be allowed first. If they are
            		// not, the alarm dialog opens the system setting, and onActivityResult then
            		// goes on to the battery-optimization request.
            		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            			if (alarmManager.canScheduleExactAlarms()) {
            				showBatteryOptimizationDialog();
            			} else {
                            showRequestAlarmEnableDialog();
            			}

            		} else {
            			showBatteryOptimizationDialog();
            		}
            	}
            }
            
            // Subclass hook, called with the same service that getGattClientService now returns.
            GshockplusActivityBase.this.onServiceConnected(mService);
            
            // サービス接続後に他アプリが接続していた場合のチェック
            if (mCheckDisconnectOtherAppOnServiceConnected) {
                mCheckDisconnectOtherAppOnServiceConnected = false;
                checkDisconnectOtherApp();
            }
            // The listener is removed again in onDestroy, so it is registered once per bound
            // screen.
            if (mActivityType != ActivityType.KEEP) {
            	mService.addOnConnectionStateChangeListener(mOnConnectionStateChangeListener);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	// Only clears the field; the subclass onServiceDisconnected hook is called from
        	// onDestroy, not here.
        	mService = null;
        }
    };
    
    /**
     * Shared by both callbacks. Both switch to the UI thread and recheck isFinishing there, so a
     * late callback does not call finish twice.
     */
    private final IOnConnectionStateChangeListener mOnConnectionStateChangeListener =
    		new IOnConnectionStateChangeListener() {
		
		@Override
		public void onConnectionStateChange(final BluetoothDevice aDevice, int aState, 
				final GattClientService.ConnectionState aConnectionState, int aConnectionStateSet) {
			// Any connection change, whatever the new state, closes a non-KEEP screen.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
				    if (!isFinishing()) {
	                    // 画面を閉じる
                    	finish();
				    }
				}
			});
		}
		
		@Override
		public void onChangedAdvertiseState(WatchInfo aSelectedWatchInfo) {
		}
		
		@Override
		public void onBluetoothStateChange(final int aState) {
			// UIスレッド以外で呼ばれる可能性があるのでUIスレッドに切り替えて処理する
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Only STATE_OFF matters. FINISH_AUTO screens close, and
					// FINISH_ON_CHANGE_CONNECTION screens stay open; KEEP screens never receive
					// this because no listener is registered for them.
					if (aState == BluetoothAdapter.STATE_OFF && isFinishing() == false) {
						if (mActivityType != ActivityType.FINISH_ON_CHANGE_CONNECTION) {
							finish();
						}
					}
				}
			});
		}
	};
	// endregion

    protected void setScreenType(final ScreenType screenType) {
        // Before onStart only the field changes, and onStart reports it, so the type is not sent
        // twice.
        mScreenType = screenType;
        if (mIsCalledOnStart) {
            sendScreenTracker(screenType);
        }
    }
    
    /**
     * Uses the application's analytics object; the application must be the app's own Application
     * subclass for the cast to succeed.
     */
    protected void sendScreenTracker(final ScreenType screenType) {
        GshockplusApplication application = (GshockplusApplication) getApplication();
        application.getAnalytics().sendScreenTracker(screenType);
    }
    
    /**
     * Empty hook, called by MenuFragment when its action bar item is pressed; subclasses override
     * it.
     */
    protected void onClickedActionBarMenuIcon() {
    	// アクションバーアイコン押下
    }
    
    // region プログレスバー
    /**
     * プログレス表示
     * @param isShow true:表示、false:非表示
     */
    protected void showProgress(boolean isShow) {
        // Shows or hides the spinner with the default waiting message.
        int messageId = R.string.waiting;
        showProgress(isShow, messageId);
    }

    /**
     * プログレス表示
     * @param isShow true:表示、false:非表示
     * @param messageId       表示メッセージ
     */
    protected void showProgress(boolean isShow, int messageId) {
        // Does nothing while finishing. Showing creates a dialog only if none exists, and hiding
        // dismisses it and clears the field so the next show builds a fresh one. The dialog cannot
        // be cancelled by the user, so callers must hide it themselves.
        if (!isFinishing()) {
            if (isShow && mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(getString(messageId));
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            } else if (!isShow) {
                if (mProgressDialog != null) {
                    // ダイアログ表示要求取り消し
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
        }
    }
    // endregion

    // region アクションバー関係
    /**
     * アクションバーのアイコン設定
     * @param resId        アイコンのリソースID
     * @param titleResId ヒント（テキスト）のリソースID
     */
    protected void setActonBarMenuIcon(final int resId, final int titleResId) {
        // Does nothing while finishing, so no fragment is added to a closing screen.
        if (isFinishing()) {
            return;
        }
        FragmentManager fragmentManager = getFragmentManager();
        // Removing the old fragment and adding the new one in one transaction, under the same tag,
        // keeps at most one menu fragment. commitAllowingStateLoss lets this run after state is
        // saved, at the cost that the change may be lost on restore.
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (mMenuFragment == null) {
            mMenuFragment = fragmentManager.findFragmentByTag(MenuFragment.TAG);
        }
        if (mMenuFragment != null) {
            transaction.remove(mMenuFragment);
        }

        mMenuFragment = MenuFragment.newInstance(resId, titleResId);
        transaction.add(mMenuFragment, MenuFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    protected void setActionBarProgressMenuIcon() {
        if (isFinishing()) {
            return;
        }
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (mMenuFragment == null) {
            mMenuFragment = fragmentManager.findFragmentByTag(MenuFragment.TAG);
        }
        if (mMenuFragment != null) {
            transaction.remove(mMenuFragment);
        }
        // Uses MenuFragment.TAG as well, so the progress item and the icon item replace each
        // other.
        mMenuFragment = new ProgressMenuFragment();
        transaction.add(mMenuFragment, MenuFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    /**
     * アクションバーのアイコン削除
     */
    protected void removeActonBarMenuIcon() {
        if (isFinishing()) {
            return;
        }
        FragmentManager fragmentManager = getFragmentManager();
        if (mMenuFragment == null) {
            mMenuFragment = fragmentManager.findFragmentByTag(MenuFragment.TAG);
        }
        if (mMenuFragment != null) {
            // Clears the cached field so the next set call looks the fragment up again instead of
            // removing a detached one.
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(mMenuFragment);
            mMenuFragment = null;
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * メニューアイコン（フラグメント）
     */
    public static class MenuFragment extends Fragment {
        /**
         * Also used for ProgressMenuFragment, so one lookup finds whichever of the two is present.
         */
        private static final String TAG = "MenuFragment";

        private static final String KEY_ICON_RES = "icon_res";
        private static final String KEY_TITLE_RES = "title_res";

        private int mIconRes;
        private int mTitleRes;

        /**
         * Values go into the arguments bundle so that they survive the framework recreating the
         * fragment.
         */
        public static MenuFragment newInstance(final int iconRes, final int titleResId) {
            MenuFragment self = new MenuFragment();
            Bundle args = new Bundle();
            args.putInt(KEY_ICON_RES, iconRes);
            args.putInt(KEY_TITLE_RES, titleResId);
            self.setArguments(args);
            return self;
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle args = getArguments();
            if (args != null) {
                // The defaults apply only when a key is missing; with no arguments the fields stay
                // 0.
                mIconRes = args.getInt(KEY_ICON_RES, R.drawable.icn_watchlist);
                mTitleRes = args.getInt(KEY_TITLE_RES, R.string.app_name);
            }
            setHasOptionsMenu(true);
        }

        @Override
        public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
            // The icon resource id is also used as the menu item id, and that id is what
            // onOptionsItemSelected logs.
            MenuItem item = menu.add(0, mIconRes, Menu.NONE, mTitleRes);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(mIconRes);
        }

        @Override
        public boolean onOptionsItemSelected(final MenuItem item) {
            Log.d(Log.Tag.USER, "onClick fragment menu " + item.getItemId());

            Activity activity = getActivity();
            if (activity instanceof GshockplusActivityBase) {
                ((GshockplusActivityBase) activity).onClickedActionBarMenuIcon();
            }
            // Returning true marks the selection as handled.
            return true;
        }
    }
    
    /**
     * Shows a disabled action bar item whose action view is an indeterminate progress layout, so
     * the user sees activity but cannot press it.
     */
    public static class ProgressMenuFragment extends Fragment {

    	@Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setHasOptionsMenu(true);
        }

        @Override
        public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
            // Item id 0 with a fixed title; the title is not visible because the action view
            // replaces it.
            MenuItem item = menu.add(0, 0, Menu.NONE, "progress");
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setEnabled(false);
            item.setActionView(R.layout.actionbar_indeterminate_progress);
        }

        @Override
        public boolean onOptionsItemSelected(final MenuItem item) {
            Log.d(Log.Tag.USER, "onClick fragment menu " + item.getItemId());
            
            return true;
        }
    }
    // endregion

    // region アラートダイアログ
    /**
     * アラートダイアログ
     * @param messageId              指定のメッセージを指定
     * @param hasNegativeButton true:はい、いいえ のダイアログ
     *                          false:はい のダイアログ
     * @param dialogNumber      識別番号
     */
    protected void showDialog(final int messageId, final boolean hasNegativeButton, final int dialogNumber) {
    	// While paused, a runnable repeating this call is stored and onResume runs it. Only the
    	// latest request is kept, so an earlier pending dialog is replaced.
    	if (isForeground()) {
    		AlertDialogFragment.newInstance(messageId, hasNegativeButton, dialogNumber).show(getFragmentManager());
    	} else {
    		mShowDialogTask = new Runnable() {
				
				@Override
				public void run() {
					showDialog(messageId, hasNegativeButton, dialogNumber);
				}
			};
    	}
    }

    /**
     * アラートダイアログ
     * @param message            指定のメッセージを指定
     * @param hasNegativeButton true:はい、いいえ のダイアログ
     *                          false:はい のダイアログ
     * @param dialogNumber      識別番号
     */
    protected void showDialog(final String message, final boolean hasNegativeButton, final int dialogNumber) {
    	// Same deferral as the resource-id version, using a literal message.
    	if (isForeground()) {
    		AlertDialogFragment.newInstance(message, hasNegativeButton, dialogNumber).show(getFragmentManager());
    	} else {
    		mShowDialogTask = new Runnable() {
				
				@Override
				public void run() {
					showDialog(message, hasNegativeButton, dialogNumber);
				}
			};
    	}
    }

    /**
     * ダイアログ強制消去
     */
    protected void dismissDialog() {
    	// While paused, nothing is shown yet, so the pending request is cancelled instead.
    	if (isForeground()) {
    		AlertDialogFragment.deleteDialogFragment(getFragmentManager());
    	} else {
    		mShowDialogTask = null;
    	}
    }
    
    /**
     * 読み込みエラーダイヤログ
     * @param resultStatus 通信結果のステータス
     * @param dialogNumber エラーダイヤログ 
     */
    protected void showReadErrorDialog(final int resultStatus, final int dialogNumber) {
        int message;
        // STATUS_ERR_MOVE_HAND shows the waiting message; any other status shows the retry
        // message. Both are single-button dialogs.
        if (resultStatus == BleConstants.STATUS_ERR_MOVE_HAND) {
            message = R.string.waiting;
        } else {
            message = R.string.retry;
        }
        showDialog(message, false, dialogNumber);
    }

    /**
     * 書き込みエラーダイヤログ
     * @param resultStatus 通信結果のステータス
     * @param dialogNumber エラーダイヤログ
     */
    protected void showWriteErrorDialog(final int resultStatus, final int dialogNumber) {
        int message;
        // STATUS_ERR_MOVE_HAND shows the waiting message; any other status shows the
        // setting-failed message.
        if (resultStatus == BleConstants.STATUS_ERR_MOVE_HAND) {
            message = R.string.waiting;
        } else {
            message = R.string.failed_to_setting;
        }
        showDialog(message, false, dialogNumber);
    }

    /**
     * 書き込み成功ダイヤログ
     * @param dialogNumber 書き込み成功ダイヤログ
     */
    protected void showWriteSuccessDialog(final int dialogNumber) {
        showDialog(R.string.success_to_setting, false, dialogNumber);
    }

    /**
     * 時計への設定送信確認ダイアログ
     * @param onClickListener ボタン押下時のリスナー
     */
    protected void showSetWatchAlertDialog(final View.OnClickListener onClickListener) {
        // Unlike showDialog, this is shown at once without checking isForeground.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.set_watch_alert_dialog_theme);
        builder.setTitle(R.string.send_watch_setting_message);
        View view = LayoutInflater.from(this).inflate(R.layout.set_watch_alert_dialog, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        // どのボタンでもリスナーを呼んだ後にダイアログを閉じる
        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    onClickListener.onClick(v);
                }
                dialog.dismiss();
            }
        };
        view.findViewById(R.id.button_set).setOnClickListener(buttonListener);
        view.findViewById(R.id.button_destruct).setOnClickListener(buttonListener);
        view.findViewById(R.id.button_cancel).setOnClickListener(buttonListener);
        dialog.show();
    }
    // endregion
    
    /**
     * Menu押下処理
     * @param item
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up arrow enabled in onCreate closes the screen through the overridden finish.
        switch (item.getItemId()) {
        case android.R.id.home:
            // ActionBarに戻るアイコンの機能を定義
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Walks the tree recursively. Each EditText found, such as a picker's number field, gets
     * keyboard input disabled, loses focus and has its text size set in pixels from the picker
     * dimension.
     */
    protected void updatePickerView(final ViewGroup baseView) {
        final int CHILD_COUNT = baseView.getChildCount();
        final Resources resources = getResources();
        for (int index = 0; index < CHILD_COUNT; index++) {
            final View child = baseView.getChildAt(index);
            if (child instanceof ViewGroup) {
                updatePickerView((ViewGroup) child);
            } else if (child instanceof EditText) {
                final EditText editText = (EditText) child;
                editText.setRawInputType(InputType.TYPE_NULL);
                editText.setFocusable(false);
                // ピッカー数字の文字サイズ変更
                editText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        resources.getDimension(R.dimen.picker_text_size));
            }
        }
    }
    
    /**
     * 配下のViewも含めEnabledを設定
     * @param viewGroup 親のview
     */
    protected void setDeepEnabled(final ViewGroup viewGroup, final boolean enabled) {
        // Sets the state on the group itself and on every descendant, recursing into nested
        // groups.
        viewGroup.setEnabled(enabled);
        final int childCount = viewGroup.getChildCount();
        for (int index = 0; index < childCount; index++) {
            final View child = viewGroup.getChildAt(index);
            if (child instanceof ViewGroup) {
                setDeepEnabled((ViewGroup) child, enabled);
            } else {
                child.setEnabled(enabled);
            }
        }
    }
    
    // region ライフサイクル
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The service is bound before the history check, so a screen that redirects and finishes
        // still gets unbound in onDestroy.
        super.onCreate(savedInstanceState);
        Log.d(Log.Tag.USER, "onCreate " + getClass().getSimpleName());

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // ActionBarに戻るアイコンを表示
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        GattClientService.bindService(this, mServiceConnection);

        Intent intent = getIntent();
        // A launch from the recent-apps list skips the splash screen. If the privacy question is
        // unanswered, the normal startup route is rerun and this screen closes.
        if (intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
        	PrivacySettings.Settings privacySettings = PrivacySettings.getSettings(this);
        	if (privacySettings.mIsAnswered == false && this instanceof SplashActivity == false) {
        		// 履歴から起動された場合は画面遷移をSplashActivityからの処理と同等に戻す
        		startApplication();
        		finish();
        		return;
        	}
        }
        
        // サービス接続後に他アプリが接続していた場合のチェック
        if (sCheckDisconnectOtherApp) {
        	sCheckDisconnectOtherApp = false;
        	checkDisconnectOtherApp();
        }

        if (savedInstanceState != null) {
        	// getBoolean defaults to false, so a KEEP screen, which never saves the key, skips the
        	// reconnect check.
        	mIsCheckConnecting = savedInstanceState.getBoolean(KEY_CHECK_CONNECTING);
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Non-KEEP screens ask the restored instance to verify the connection, since it may have
    	// dropped while the screen was gone.
    	if (mActivityType != ActivityType.KEEP) {
    		// 復元後のサービス接続時に接続状態を確認する
    		outState.putBoolean(KEY_CHECK_CONNECTING, true);
    	}
    }
    
    @Override
    protected void onDestroy() {
        // Dismisses the spinner so the dialog is not left attached to a destroyed window.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // Removes the listener and calls the subclass hook before unbinding, while the service is
        // still usable.
        if (mService != null) {
        	mService.removeOnConnectionStateChangeListener(mOnConnectionStateChangeListener);
        	onServiceDisconnected(mService);
        }
        // Called unconditionally because onCreate always binds.
        unbindService(mServiceConnection);
        super.onDestroy();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(Log.Tag.USER, "onStart " + getClass().getSimpleName());
        // Enables immediate tracker sending in setScreenType.
        mIsCalledOnStart = true;
        sendScreenTracker(mScreenType);
    }

    @Override
    protected void onResume() {
        super.onResume();

		// The foreground flag is set before the pending task runs, so the replayed showDialog
		// shows the dialog instead of queuing itself again.
		mEnableUserEvent = true;
    	if (mShowDialogTask != null) {
    		mShowDialogTask.run();
    		mShowDialogTask = null;
    	}
        // A local copy is used because the connection callback may clear mService. GATT server
        // registration is retried on each resume once the service is bound.
        GattClientService service = mService;
        if (service != null) {
        	service.tryRegistBluetoothGattServer();
        }
    }

    protected boolean isForeground() {
    	return mEnableUserEvent;
    }
    
    @Override
    protected void onPause() {
        super.onPause();

		// From here until the next onResume, showDialog and dismissDialog only change the pending
		// task.
		mEnableUserEvent = false;
    }
    // endregion

    // region 他アプリ接続後の画面遷移対応
    /**
     * 他アプリが接続していた場合のチェック
     */
    public void checkDisconnectOtherApp() {
    	// Without a bound service the check is deferred, and the service connection runs it later.
    	// With a service, it closes the check dialog if it is showing.
    	if (getGattClientService() == null) {
			// サービス接続がまだなので、接続後のチェックフラグを立てる
    		mCheckDisconnectOtherAppOnServiceConnected = true;
		} else {
	    	Log.d(Log.Tag.USER, "checkDisconnectOtherApp()");
	        if (mCheckDisconnectOtherAppDialog != null && mCheckDisconnectOtherAppDialog.isShowing()) {
	        	mCheckDisconnectOtherAppDialog.dismiss();
	        }
		}
    }

    @Override
	public void finish() {
        // If the check dialog was showing or a deferred check was still pending, the static flag
        // is set so the next activity's onCreate repeats the check.
        boolean isDialogMode = false;
        if (mCheckDisconnectOtherAppDialog != null && mCheckDisconnectOtherAppDialog.isShowing()) {
        	isDialogMode = true;
        }
        if (isDialogMode) {
        	mCheckDisconnectOtherAppDialog.dismiss();
        }
        if (mCheckDisconnectOtherAppOnServiceConnected || isDialogMode) {
            mCheckDisconnectOtherAppOnServiceConnected = false;
            sCheckDisconnectOtherApp = true;
        }

		super.finish();
	}
	
	/**
	 * Same handoff as finish, used before a throttled start. The static flag is set only when the
	 * intent names a component in this package, so an implicit or external intent drops the
	 * pending check.
	 */
	private void putCheckDisconnectOtherAppExtraIfNeeded(Intent intent) {
    	boolean isDialogMode = false;
        if (mCheckDisconnectOtherAppDialog != null && mCheckDisconnectOtherAppDialog.isShowing()) {
        	isDialogMode = true;
        }
        if (isDialogMode) {
        	mCheckDisconnectOtherAppDialog.dismiss();
        }
        if (mCheckDisconnectOtherAppOnServiceConnected || isDialogMode) {
            mCheckDisconnectOtherAppOnServiceConnected = false;
            ComponentName componentName = intent.getComponent();
            if (componentName != null && getPackageName().equals(componentName.getPackageName())) {
            	sCheckDisconnectOtherApp = true;
            }
        }
	}
	
    /**
     * 短時間での複数回呼び出しを抑制して画面遷移する
	 * @param intent 次画面のIntent
     */
    protected void startActivityUnMultiple(final Intent intent) {
		// uptimeMillis does not go back when the wall clock changes, so the one-second window
		// cannot be bypassed by adjusting the time.
		long now = SystemClock.uptimeMillis();
		// 前回の呼び出しから一定時間内なら何もしない
		if (mCallStartActivityLastTime + START_ACTIVITY_UN_MULTIPLE_MARGIN > now) {
			return;
		}
    	// Runs only for starts that pass the throttle, so a skipped duplicate leaves the dialog
    	// and flags untouched.
    	putCheckDisconnectOtherAppExtraIfNeeded(intent);
		mCallStartActivityLastTime = now;
		startActivity(intent);
	}

    /**
	 * 短時間での複数回呼び出しを抑制して結果付きで画面遷移する
	 * @param intent 次画面のIntent
	 * @param requestCode
	 */
	protected void startActivityForResultUnMultiple(final Intent intent, int requestCode) {
		// Shares mCallStartActivityLastTime with startActivityUnMultiple, so the two cannot both
		// start a screen within one second.
		long now = SystemClock.uptimeMillis();
		// 前回の呼び出しから一定時間内なら何もしない
		if (mCallStartActivityLastTime + START_ACTIVITY_UN_MULTIPLE_MARGIN > now) {
			return;
		}
    	putCheckDisconnectOtherAppExtraIfNeeded(intent);
		mCallStartActivityLastTime = now;
		startActivityForResult(intent, requestCode);
	}
	
	/**
	 * 追加設定を考慮した起動画面を表示する
	 */
	protected void startApplication() {
        // Unanswered privacy settings go to the terms screen first; after that, the route goes to
        // the guide check and then to the top or device-selection screen.
        PrivacySettings.Settings privacySettings = PrivacySettings.getSettings(this);
        if (privacySettings.mIsAnswered == false) {
        	// 利用規約画面
    		startTermsOfUseActivity();
        } else if (isNeedGMixAppGuide()) {
			startGMixAppGuideActivity();
		} else {
			// TOP画面/デバイス選択画面
			startGshockplus();
        }
	}
	
	private boolean isNeedGMixAppGuide() {
		// Returning false makes startApplication skip the guide branch.
		return false;
	}
	
	private void startGMixAppGuideActivity() {
		Log.d(Log.Tag.USER, "startGMixAppGuideActivity");
		Intent intent = new Intent(this, GMixAppGuideActivity.class);
		// NEW_TASK with CLEAR_TOP reuses an existing instance in the task and removes the screens
		// above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityUnMultiple(intent);
	}

	/**
	 * TOP画面/デバイス選択画面を表示する
	 */
	protected void startGshockplus() {
        // A watch saved as paired leads to the top screen; an empty list leads to device
        // selection.
        if (hasPairedWatch()) {
            // TopActivity
        	startTopActivity();
        } else {
            // GuidanceSelectDevice
        	startGuidanceSelectDeviceActivity();
        }
	}

	private void startRequestBluetoothEnableActivityIfNeeded() {
        // If Bluetooth is already on, only location is checked. Otherwise the location check waits
        // for onActivityResult with RESULT_OK.
        if (GattClientService.isBluetoothEnabled(this)) {
            if (isNeedLocationSettingsForScan()) {
            	showRequestLocationEnableDialog();
            }
        } else {
            startRequestBluetoothEnableActivity();
        }
	}

	private boolean hasPairedWatch() {
		GshockplusApplication application = (GshockplusApplication) getApplication();
		// Reads the paired-watch list from the application's database helper on the calling
		// thread.
		return ! application.getDBHelper().getPairedWatchInfoList().isEmpty();
	}
	
	private void startTermsOfUseActivity() {
		Log.d(Log.Tag.USER, "startTermsOfUseActivity");
    	Intent intent = new Intent(this, TermsOfUseActivity.class);
    	// CLEAR_TASK with NEW_TASK empties the task, so the terms screen becomes its only screen.
    	// This start is not throttled.
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
	}
	
	private void startTopActivity() {
		Log.d(Log.Tag.USER, "startTopActivity");
        Intent intent = new Intent(this, TopActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Makes the top screen run the Bluetooth and permission-related prompts once its service
        // connects.
        intent.putExtra(EXTRA_CHECK_BLUETOOTH_ENABLED, true);
        startActivity(intent);
	}
	
	private void startGuidanceSelectDeviceActivity() {
		Log.d(Log.Tag.USER, "startGuidanceSelectDeviceActivity");
        Intent intent = new Intent(this, GuidanceSelectModelActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_CHECK_BLUETOOTH_ENABLED, true);
        startActivity(intent);
	}
	
	private void startRequestBluetoothEnableActivity() {
		Log.d(Log.Tag.USER, "startRequestBluetoothEnableActivity");
		// Without the Bluetooth runtime permissions the enable request is skipped silently, and no
		// location check follows.
		if (GshockplusUtil.isSetBluetoothPermission(this) == false) {
			Log.d(Log.Tag.OTHER, "GshockplusActivityBase BLUETOOTH_CONNECT or BLUETOOTH_SCAN permission denied.");
			return;
		}
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_CODE_BLUETOOTH_ENABLE);
    }

    /**
     * Android OSからアクティビティの結果を受け取る
     * @param requestCode 要求コード
     * @param resultCode  実行結果
     * @param data        データ（未使用）
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled Bluetooth request ends the chain. The exact-alarm result leads to the
        // battery request whatever the result code is.
        if (requestCode == REQUEST_CODE_BLUETOOTH_ENABLE && resultCode == Activity.RESULT_OK) {
            if (isNeedLocationSettingsForScan()) {
            	showRequestLocationEnableDialog();
            }
        } else if (requestCode == REQUEST_CODE_EXACT_ALARM_ENABLE) {
        	showBatteryOptimizationDialog();
        }
    }
    // endregion
    
    // region 位置情報取得設定
	private boolean isNeedLocationSettingsForScan() {
		// Returns false when the service is not bound or has no location settings, so no prompt is
		// shown then.
		GattClientService service = getGattClientService();
		if (service == null) {
			return false;
		}
		LocationSettings locationSettings = service.getLocationSettings();
		return (locationSettings != null && !locationSettings.isEnabled());
	}
	
	private void showRequestLocationEnableDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Joins two message strings with a newline into one dialog message.
		builder.setMessage(getString(R.string.sheet5_178) + "\n" + getString(R.string.sheet5_179));
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Opens the system location settings; the result is not tracked, so the check is
				// not repeated afterwards.
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}
	
	private void showRequestAlarmEnableDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.to_use_this_app_you_need_to_turn_the_alarms_and_reminders);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
		        Intent enableAlarmIntent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
		        // Uses a request code so that onActivityResult can continue with the
		        // battery-optimization request.
		        startActivityForResult(enableAlarmIntent, REQUEST_CODE_EXACT_ALARM_ENABLE);
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}
	// endregion
	
	// region バッテリー最適化を不要にするリクエスト
	private void showBatteryOptimizationDialog() {
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    // Requests the exemption only if the app is not already exempt, using a package URI built
	    // from this app's package name.
	    if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
	        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
	        intent.setData(Uri.parse("package:" + getPackageName()));
	        startActivity(intent);
	    }
	}
	// endregion
	
	// region 外部連携アプリ連携ダウンロードサイト表示
	/**
	 * 音楽アプリ連携ダウンロードサイト表示
	 */
	protected void startExMusicAppDownloadSiteActivity() {
		// ダウンロードサイト
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dradania.gmixapp"));
        // A throttled call may be skipped. The catch covers devices without an app that can handle
        // the store link.
        try {
			startActivityUnMultiple(intent);
		} catch (ActivityNotFoundException e) {
			Log.w(Log.Tag.USER, "catch:", e);
		}
	}
    // endregion
	
    protected GattClientService getGattClientService() {
    	return mService;
    }

    protected GshockplusUtil.DeviceType getConnectedDeviceType() {
        // Returns null while the service is not bound.
        if (mService==null)return null;
        return mService.getConnectionDeviceType();
    }

	/**
	 * Subclass hook, called after mService is set and before the listener is registered.
	 */
	protected void onServiceConnected(GattClientService service) {
		// 継承用
	}
	
	/**
	 * Subclass hook, called only from onDestroy while the service is still bound.
	 */
	protected void onServiceDisconnected(GattClientService service) {
		// 継承用
	}
	
	// region 権限要求
	/** 権限付与ダイアログを表示する */
	protected void requestPermissions() {
		// Fine location is always requested. Android 12 and later add Bluetooth scan and connect,
		// and Android 13 and later also add media audio and notifications.
		ArrayList<String> permission = new ArrayList<String>();
		permission.add(Manifest.permission.ACCESS_FINE_LOCATION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// Android12以降
			permission.add(Manifest.permission.BLUETOOTH_SCAN);
			permission.add(Manifest.permission.BLUETOOTH_CONNECT);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				permission.add(Manifest.permission.READ_MEDIA_AUDIO);
				permission.add(Manifest.permission.POST_NOTIFICATIONS);
			}
		}
		String[] requestPermissions = permission.toArray(new String[permission.size()]);
		// If any one permission is missing, the whole list is requested with request code 0, which
		// onRequestPermissionsResult matches.
		for (String requestPermission : requestPermissions) {
			if (PackageManager.PERMISSION_GRANTED != checkSelfPermission(requestPermission)) {
				// 権限未付与のものがあればRequest
				requestPermissions(requestPermissions, 0);
				break;
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Android12以降の権限が許可されたかをチェックする
		if (requestCode == 0) {
			Boolean scanGranted = false;
			Boolean connectGranted = false;
			// Both Bluetooth permissions must be granted in this result. Below Android 12 they are
			// not in the request, so the server is not registered here and onResume retries
			// instead.
			for (int i = 0; i < permissions.length; i++) {
				if ((Boolean)permissions[i].equals(Manifest.permission.BLUETOOTH_SCAN)) {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						scanGranted = true;
					}
				}
				if ((Boolean)permissions[i].equals(Manifest.permission.BLUETOOTH_CONNECT)) {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						connectGranted = true;
					}
				}
			}
			if (scanGranted && connectGranted) {
				// 両方とも許可された場合だけGATT待ち受け有効化
				GattClientService service = mService;
				if (service != null) {
					// Copied into a local first because the service connection may clear mService.
					service.tryRegistBluetoothGattServer();
				}
			}
		}
	}
	// endregion
}
