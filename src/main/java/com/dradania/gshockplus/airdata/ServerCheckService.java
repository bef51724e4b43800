package com.dradania.gshockplus.airdata;

import android.content.Context;

@Deprecated
public final class ServerCheckService {
    private ServerCheckService() {
        // do nothing
    }

    /**
     * アクセス時刻チェック
     * @param context 現在のアプリコンテキスト
     * @see AirDataDownloadWorker
     */
    public static void checkAccessTime(final Context context) {
        // Only forwards to AirDataDownloadWorker, which holds all of the check logic.
        AirDataDownloadWorker.checkAccessTime(context);
    }
}
