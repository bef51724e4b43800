/*
 * Links the watch connection to the carrier mail app and forwards its new-mail events as watch
 * alerts. After connection setup, it binds to the mail app's link service and attaches a
 * certificate from the app's assets. The first attach that succeeds sets the enabled flag. It then
 * unbinds whether or not any attach worked. onNewMailReceive does nothing until that flag is set.
 * When enabled, it checks the alert preferences and contact filtering, turns the sender address
 * into a display string and writes an alert to the watch. Static helpers query the mail provider
 * for the most recent unread mail's id, its receive date and its sender address. The newest
 * receive date seen so far is kept in preferences, and comparing against it keeps each mail from
 * being reported twice.
 */
package com.dradania.gshockplus.docomo;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.BaseColumns;

import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioAlertNotificationService;
import com.dradania.gshockplus.ble.common.IGshockplusServer;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import jp.co.nttdocomo.carriermail.service.IAppLinkService;

/**
 * Docomo Mail サーバー．
 */
public class DocomoMailServer implements IGshockplusServer {
    
    /** コンテントURI */
    private static final Uri CONTENT_URI = Uri.parse("content://jp.co.nttdocomo.carriermail.applinkprovider");
    /**
     * Path segments that build URIs of the form mail/<id>/receive_date and
     * mail/<id>/sender_address under CONTENT_URI.
     */
    private static final String URI_APPEND_PATH_MAIL = "mail";
    private static final String URI_APPEND_PATH_DATE = "receive_date";
    private static final String URI_APPEND_PATH_SENDER_ADDRESS = "sender_address";
    
    /**
     * Columns read from the date query and the sender-address query respectively.
     */
    private static final String COLUMNS_DATE = "date"; // 受信日時格納カラム
    private static final String COLUMNS_ADDRESS = "address"; // 送信元アドレス格納カラム
    
    /** 直近の未読メールのIDURI */
    private static final Uri CONTENT_URI_MAIL_ID = Uri.withAppendedPath(CONTENT_URI, "inbox/recent/id");

    /** 有効ならtrue */
    private volatile boolean mIsEnabled = false;
    
    /** サービス */
    private final GattClientService mGattClientService;

    /**
     * コンストラクタ．
     * @param service サービス
     */
    public DocomoMailServer(GattClientService service) {
        mGattClientService = service;
    }

    @Override
    public void onFinishedConfiguration(GattClientService.ConnectType connectType) {
        // The intent names the service by its AIDL interface class, and BIND_AUTO_CREATE starts
        // the service if it is not running. The connection result arrives in mServiceConnection,
        // which does the certificate attach.
        Intent intent = new Intent(IAppLinkService.class.getName());
        mGattClientService.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);   
    }
    
    @Override
    public void close() {
        // do not have to close
    }
    
    /**
     * 有効判定．
     * @return 有効ならtrue
     */
    public boolean isEnabled() {
        return mIsEnabled;
    }
    
    /**
     * 新着メールの送信元アドレスを取得する．
     * @param context コンテキスト
     * @return 新着があればその送信元アドレス，無ければnull
     */
    public static String getNewMailSenderAddress(Context context) {
        String senderAddress = null;
        
        // A negative id means no row was returned or the query failed, so no further lookups run.
        // isNewestMail also advances the stored date. For example, with a stored date of 1000 and
        // a mail date of 1500 it returns true and stores 1500, and the same mail checked again
        // returns false.
        long mailId = getRecentMailId(context);
        if (0L <= mailId) {
            if (isNewestMail(context, mailId)) {
                senderAddress = getSenderAddress(context, mailId);
            }
        }
        
        return senderAddress;
    }

    /**
     * 直近の未読メールのIDを取得．
     * 
     * @param context
     *            コンテキスト
     * @return
     *            直近の未読メールのID
     */
    private static long getRecentMailId(Context context) {
        // -1 is returned when the cursor is null or empty or when the query throws.
        long id = -1L;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        
        try {
            cursor = resolver.query(CONTENT_URI_MAIL_ID,
                    null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // If the _ID column is missing, this throws IllegalArgumentException, which is
                    // caught by the generic handler and leaves id at -1.
                    int columnIndex = cursor.getColumnIndexOrThrow(BaseColumns._ID);
                    id = cursor.getLong(columnIndex);
                }
            }
        } catch(SecurityException se) {
            // A provider that denies access is logged without a stack trace and yields -1.
            Log.w(Log.Tag.OTHER, "catch SecurityException from DocomoMail.");
        } catch(Exception e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            // The cursor is closed in finally so it is released on every path, including
            // exceptions.
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return id;
    }

    /**
     * 最新メールかどうか判定．
     * 設定値に最新メールの受信時刻がある前提とする．
     * 
     * @param context
     *            コンテキスト
     * @param mailId
     *            メールID
     * @return
     *            最新メールかどうか
     */
    private static boolean isNewestMail(Context context, long mailId) {
        boolean ret = false;
        ContentResolver resolver = context.getContentResolver();
        Uri uri = CONTENT_URI.buildUpon()
                .appendPath(URI_APPEND_PATH_MAIL)
                .appendPath(String.valueOf(mailId))
                .appendPath(URI_APPEND_PATH_DATE)
                .build();
        Cursor cursor = null;

        try {
            cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow(COLUMNS_DATE);
                    long date = cursor.getLong(columnIndex);
                    
                    long prevDate = GshockplusPrefs.getDocomoMailNewestDate(context);
                    // The comparison is strict, so a mail whose date equals the stored one counts
                    // as already seen.
                    if (prevDate < date) {
                        // The new date is stored before returning true, so any later check of this
                        // same mail returns false.
                        GshockplusPrefs.setDocomoMailNewestDate(context, date);
                        ret = true;
                    }
                }
            }
        } catch (Exception e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * メールIDから送信元アドレスを取得．
     * 
     * @param context
     *            コンテキスト
     * @param mailId
     *            メールID
     * @return
     *            送信元アドレス、未取得はnull
     */
    private static String getSenderAddress(Context context, long mailId) {
        String address = null;
        ContentResolver resolver = context.getContentResolver();
        Uri uri = CONTENT_URI.buildUpon()
                .appendPath(URI_APPEND_PATH_MAIL)
                .appendPath(String.valueOf(mailId))
                .appendPath(URI_APPEND_PATH_SENDER_ADDRESS)
                .build();
        Cursor cursor = null;
        
        try {
            cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow(COLUMNS_ADDRESS);
                    // The address may be null if the column holds no value, and the caller passes
                    // that null on.
                    address = cursor.getString(columnIndex);
                }
            }
        } catch (Exception e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return address;
    }
    
    /**
     * ServiceConnection.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
	        Log.d(Log.Tag.OTHER, "DocomoMailServer#onServiceConnected()");
	        // Wraps the raw binder in the AIDL proxy so attachCertificate becomes a remote call.
	        IAppLinkService appLinkService = IAppLinkService.Stub.asInterface(service);
	        
	        GshockplusApplicationBase application = (GshockplusApplicationBase) mGattClientService.getApplication();
	        String[] filePaths = application.getConfig().mDocomoMailCertificates;
	        // With no certificate paths configured, the server stays disabled but is still unbound
	        // below.
	        if (filePaths == null || filePaths.length == 0) {
	            Log.w(Log.Tag.OTHER, "Docomo mail certificate does not exist.");
	        } else {
	            // Paths are tried in configuration order. A failed attach is logged and the next
	            // path is tried, and the first success ends the loop.
	            for (String filePath : filePaths) {
	                try {            
	                    String xml = GshockplusUtil.getAssetsText(mGattClientService, filePath);
	                    appLinkService.attachCertificate(xml);
	                    // Set immediately after the attach returns without an exception, which is
	                    // what lets onNewMailReceive proceed.
	                    mIsEnabled = true;
	                    
	                    // 初回アタッチタイミングで１回最新メールをチェックする．
	                    long recentId = getRecentMailId(mGattClientService);
	                    if (0L <= recentId) {
	                        // The result is discarded. The call only records the current newest
	                        // receive date, so mail already present at connection time is not
	                        // reported as new later.
	                        isNewestMail(mGattClientService, recentId);
	                    }
	                    
	                    Log.d(Log.Tag.OTHER, "success docomo mail certificat. " + filePath);
	                    break;
	                } catch (RemoteException e) {
	                    Log.w(Log.Tag.OTHER, "catch:", e);
	                } catch (IllegalArgumentException e) {
	                    // A rejected attach is logged with its file path, and the loop moves on to
	                    // the next certificate.
	                    Log.w(Log.Tag.OTHER, "Docomo mail attach Certificate error. " + filePath);
	                } catch (RuntimeException e) {
	                    Log.w(Log.Tag.OTHER, "catch:", e);
	                }
	            }
	        }
	        
	        // エラーとなってもunbindする
	        mGattClientService.unbindService(mServiceConnection);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// nop
		}
    };
    
    /**
     * 新着メール受信アクション処理．
     * 
     * @param intent インテント
     */
    public void onNewMailReceive(Intent intent) {
        
        // Stays false until a certificate attach has succeeded in the service connection.
        if (!isEnabled()) {
            Log.d(Log.Tag.OTHER, "DocomoMailServer is disable.");
            return;
        }
        
        // When the broadcast carries no sender address, all checks below still run but no alert is
        // sent.
        String from = intent.getStringExtra(DocomoMailReceiver.EXTRA_ADDRESS);
        Log.d(Log.Tag.OTHER, "onReceive from = " + from);
        
        // Both the general incoming-mail alert setting and the carrier-mail alert setting must be
        // on.
        if (!(GshockplusPrefs.isEnabledIncomingMailAlertNotification(mGattClientService)
                && GshockplusPrefs.isEnabledDocomoMailAlertNotification(mGattClientService))) {
            Log.d(Log.Tag.OTHER, "DocomoMailServer settings is disable.");
            return;
        }
        
        if (from != null) {
            // A negative id means the address matched no contact. It is rejected only when contact
            // filtering is enabled; otherwise the negative id is passed on for the display lookup.
            long contactId = GshockplusUtil.getContactIdFromAddress(mGattClientService, from);
            if (contactId < 0 && GshockplusPrefs.isEnabledMailFilteringContacts(mGattClientService)) {
                Log.d(Log.Tag.OTHER, "This address is not registered contacts.");
                return;
            }
            
            GshockplusUtil.DeviceType deviceType = mGattClientService.getConnectionDeviceType();
            String displayString = GshockplusUtil.getDisplayStringFromContactId(mGattClientService,
                    contactId, 18, deviceType);
            // Falls back to the raw sender address when no display string could be built.
            notifyNewMailToGshock((displayString != null) ? displayString : from);
        }
    }

    /**
     * G-SHOCK へ新着通知．
     * @param displayName 名前に変換されている場合はそれが渡される．
     */
    private void notifyNewMailToGshock(String displayName) {
        RemoteCasioAlertNotificationService casioAlertNotificationService = mGattClientService
                .getCasioAlertNotificationService();
        // Nothing is written when the watch's alert notification service is unavailable.
        if (null != casioAlertNotificationService) {
            casioAlertNotificationService.writeNewAlert(
                    (byte) 1, (byte) 1,
                    displayName);
        }
    }
    
}
