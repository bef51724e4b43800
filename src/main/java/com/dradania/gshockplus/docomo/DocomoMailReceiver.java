/*
 * Receives the new-mail broadcast and only logs its arrival at error level; the sender address
 * extra is not read in this receiver.
 */
package com.dradania.gshockplus.docomo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dradania.gshockplus.util.Log;

/**
 * 新着メール受信通知を受け取るレシーバ．
 */
public class DocomoMailReceiver extends BroadcastReceiver {
	
	/**
	 * 送信元アドレスの情報．
	 */
	public static final String EXTRA_ADDRESS = "fromAddress";
	
	@Override
	public void onReceive(Context context, Intent intent) {
        Log.e(Log.Tag.OTHER, "DocomoMailReceiver.onReceive");
	}
}
