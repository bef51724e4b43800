package com.dradania.gshockplus.email;

import android.content.Context;
import android.text.TextUtils;

import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.MailAccountInfo;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * IMAPメールクライアント．
 */
public class ImapMailClient {
    
    /**
     * SEARCH応答の"SEARCH"部分のインデックス.
     */
    private static final int SEARCH_SPLIT_INDEX_SEARCH = 1;

    /**
     * SEARCH応答から取得するUID指定する先頭文字列取得(+1).
     */
    private static final int SEARCH_SPLIT_INDEX_FIRST_MID = 2;
    
    /**
     * "OK" 文字列
     */
    private static final String RESPONSE_OK_STR = "OK";
    
    /**
     * "SEARCH" 文字列
     */
    private static final String RESPONSE_SEARCH_STR = "SEARCH";
    
    /**
     * "From:" 文字列
     */
    private static final String RESPONSE_FROM_STR = "From:";
    
    /**
     * "INTERNALDATE" 文字列
     */
    private static final String RESPONSE_INTERNALDATE_STR = "INTERNALDATE";
    
    /**
     * ")" 文字列
     */
    private static final String RESPONSE_CLOSE_PARENTHESIS_STR = ")";
    
    /**
     * ログタグ
     */
    private static final String TAG = "IMAP";
    
    /**
     * コンテキスト
     */
    private final Context mContext;
    
    /**
     * メインスレッドエグゼキュータ．
     */
    private final ExecutorService mMainExecutor;
    
    /**
     * 受信処理スレッドエグゼキュータ．
     */
    private final ExecutorService mReceiveResponseExecutor;
    
    /**
     * クローズしたらtrueとする.
     */
    private boolean mClosed = false;
    
    /**
     * クローズ処理用ロック．
     */
    private final Object mCloseLock = new Object();

    /**
     * コンストラクタ．
     * @param context コンテキスト
     */
    public ImapMailClient(Context context) {
        // Two single-thread executors are used. The check runs on one while socket reads run on
        // the other, so every read can be bounded by RESPONSE_TIMEOUT through Future.get.
        mContext = context;
        mMainExecutor = Executors.newSingleThreadExecutor();
        mReceiveResponseExecutor = Executors.newSingleThreadExecutor();
    }
    
    /**
     * クローズする.
     */
    public void close() {
        // shutdownNow interrupts both executors. mClosed is set under the same lock that guards
        // every submit, so nothing is submitted after shutdown.
        synchronized (mCloseLock) {
            mMainExecutor.shutdownNow();
            mReceiveResponseExecutor.shutdownNow();
            mClosed = true;
        }
    }
    
    /**
     * 新着メールチェック．
     * @param enableDeviceType 送信先デバイス種別
     * @param mailAccountInfo メールアカウント情報
     * @param isEnableTimeLimit 時間制限有効かどうか
     * @param timeLimit 時間制限値[ms]
     * @param isRetryShortPeriod 1回目のチェック時はリトライ有効モードです
     * @param listener Listener
     */
    public void checkNewMail(
            final GshockplusUtil.DeviceType enableDeviceType, final MailAccountInfo mailAccountInfo,
            final boolean isEnableTimeLimit, final long timeLimit, final boolean isRetryShortPeriod,
            final IOnFinishedMailCheckListener listener) {

        // When the client is closed, the listener is called on the caller's thread with null and
        // UNKNOWN_ERR. Otherwise it is called on the main executor thread.
        boolean isShutdown = false;
        synchronized (mCloseLock) {
            if (!mClosed) {
                mMainExecutor.execute(new MailCheckTask(enableDeviceType, mailAccountInfo,
                        isEnableTimeLimit, timeLimit, isRetryShortPeriod, listener));
            } else {
                isShutdown = true;
            }
        }
        if (isShutdown) {
            listener.onFinishedMailCheck(null, ResultCode.UNKNOWN_ERR);
        }
    }
    
    /**
     * IMAP受信処理の内部クラス.
     */
    private class MailCheckTask extends MailCheckBase implements Runnable {
        
        /**
         * IMAP送信のプレフィックスカウンタ.
         */
        private int mPrefix = 0;
        
        /**
         * Listener.
         */
        private final IOnFinishedMailCheckListener mListener;
        
        /**
         * コンストラクタ
         * @param enableDeviceType 送信先デバイス種別
         * @param mailAccountInfo メールアカウント情報
         * @param isEnableTimeLimit 時間制限有効かどうか
         * @param timeLimit 時間制限値[ms]
         * @param isRetryShortPeriod 1回目のチェック時はリトライ有効モードです
         * @param listener Listener
         */
        public MailCheckTask(
                final GshockplusUtil.DeviceType enableDeviceType, final MailAccountInfo mailAccountInfo,
                final boolean isEnableTimeLimit, final long timeLimit, final boolean isRetryShortPeriod,
                final IOnFinishedMailCheckListener listener) {
            
            super(TAG, enableDeviceType, mailAccountInfo, isEnableTimeLimit, timeLimit, isRetryShortPeriod);
            mListener = listener;
        }

        @Override
        public void run() {

            Log.d(Log.Tag.MAIL, "run mail check [" + getMailAccountInfo().getAccountName() + "]");
            
            boolean isLogon = false;
            NewMailInfo mailInfo = null;
            
            // Tags restart at 0 for each check. Each command's tag is the request ID used to find
            // its completion line.
            mPrefix = 0; // カウンタ初期化
            // If an unchecked exception escapes, UNKNOWN_ERR is still reported, because the
            // finally block always calls the listener.
            ResultCode resultCode = ResultCode.UNKNOWN_ERR;
            
            try {
                // 接続確認
                if (!connect()) {
                    resultCode = ResultCode.NOT_RESPONDING_SERVER;
                    return;
                }
                
                // サーバーレスポンスチェック
                if (!readOneLine()) {
                    resultCode = ResultCode.NOT_RESPONDING_SERVER;
                    return;
                }

                // ログイン可否
                isLogon = login();
                if (!isLogon) {
                    resultCode = ResultCode.INCORRECT_ACCOUNT;
                    return;
                }
                
                // 受信箱選択
                if (!selectInbox()) {
                    resultCode = ResultCode.UNSUPPORTED_SERVER;
                    return;
                }
                
                // SUCCESS is set before the search, so "no unread mail", a failed search and a
                // failed fetch all report SUCCESS with null mail info.
                resultCode = ResultCode.SUCCESS;
                
                // 未読メール検索
                // (要素数0ならログアウトして切断する)
                final int[] uids = search();
                if (uids == null || uids.length == 0) {
                    return;
                }
                
                // メール情報取得を試す
                mailInfo = fetch(uids);
            } finally {
                // LOGOUT is sent only after a successful login, but disconnect always runs.
                if (isLogon) {
                    logout();
                }
                disconnect();
                mListener.onFinishedMailCheck(mailInfo, resultCode);
            }
        }

        /**
         * ログイン処理.
         * @return true:成功
         */
        private boolean login() {
            MailAccountInfo mailAccountInfo = getMailAccountInfo();
            // The second argument is the log copy, with the password masked.
            return sendDataAndReadResponse("LOGIN "
                    + mailAccountInfo.getAccountName() + " " + mailAccountInfo.getAccountPassword(),
                    "LOGIN " + mailAccountInfo.getAccountName() + " " + "*****");
        }

        /**
         * ログアウト処理.
         */
        private void logout() {
            sendDataForImap("LOGOUT");
        }
        
        /**
         * 受信箱選択処理.
         * @return
         * true:実行に成功した
         */
        private boolean selectInbox() {
            return sendDataAndReadResponse("SELECT INBOX");
        }

        /**
         * 未読メール検索処理.
         * @return UIDの配列
         */
        private int[] search() {
            final String requestId = sendDataForImap("UID SEARCH UNSEEN");
            if (requestId == null) {
                return null;
            }
            Future<ReadResponse> future;
            synchronized (mCloseLock) {
                if (mClosed) {
                    return null;
                }
                // Submitting under the lock keeps this from racing with close() and submitting to
                // an executor that has already been shut down.
                future = mReceiveResponseExecutor.submit(new ReadResponseTask(mReader, requestId));
            }
            
            ReadResponse readResponse;
            try {
                // A timeout, an interruption or a failure of the read task all give null.
                readResponse = future.get(MailUtils.Const.RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                Log.w(Log.Tag.MAIL, "catch:" + e.toString(), e);
                return null;
            }
            
            if (readResponse.mStatus) {
                // 「* SEARCH [UID]」の行を見つける
                for (String line : readResponse.mLines) {
                    final String[] tokens = MailUtils.split(line);
                    // The line needs "SEARCH" as its second token and at least one UID after it.
                    // For example, "* SEARCH 12 7 30" gives 5 tokens and 3 results, while a bare
                    // "* SEARCH" is skipped and the method returns null.
                    if (tokens.length > SEARCH_SPLIT_INDEX_FIRST_MID && RESPONSE_SEARCH_STR.equals(tokens[SEARCH_SPLIT_INDEX_SEARCH])) {
                        int[] results = new int[tokens.length - SEARCH_SPLIT_INDEX_FIRST_MID];
                        Arrays.fill(results, -1);
                        for (int i = SEARCH_SPLIT_INDEX_FIRST_MID; i < tokens.length; i++) {
                            results[i - SEARCH_SPLIT_INDEX_FIRST_MID] = MailUtils.toInt(tokens[i]);
                        }
                        // fetch expects the largest UID first, because it stops at the first UID
                        // that has already been seen.
                        MailUtils.sortDescendingOrder(results);
                        return results;
                    }
                }
            }
            
            return null;
        }
        
        /**
         * 各UIDの情報取得.
         * @param uids UIDリスト
         * @return
         * NewMailInfo
         */
        private NewMailInfo fetch(int[] uids) {
            int firstUid = -1;
            NewMailInfo newMailInfo = null;
            // The loop stops at the first UID that has already been seen, at the first mail
            // outside the time limit, or at the first mail that passes the contact filter. Mail
            // rejected by the filter is skipped. A failed FETCH returns null without storing a new
            // UID.
            for (int uid : uids) {
                String requestId = sendDataForImap("UID FETCH " + String.valueOf(uid)
                        + " (INTERNALDATE BODY.PEEK[HEADER.FIELDS (FROM)])");
                if (requestId == null) {
                    return null;
                }
                Future<ReadResponse> future;
                synchronized (mCloseLock) {
                    if (mClosed) {
                        return null;
                    }
                    future = mReceiveResponseExecutor.submit(new ReadResponseTask(mReader, requestId));
                }

                ReadResponse readResponse;
                try {
                    readResponse = future.get(MailUtils.Const.RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    Log.w(Log.Tag.MAIL, "catch:" + e.toString(), e);
                    return null;
                }

                if (readResponse.mStatus) {
                    NewMailInfo info = parseFetchResponse(readResponse.mLines);
                    
                    // 日付異常チェック
                    if (info != null && isTooFuture(info)) {
                        info = null;
                    }
                    
                    if (info != null) {
                        // 最新受信UIDまで見にいく
                        if (uid <= getMailAccountInfo().getNewestData()) {
                            break;
                        }
                        
                        // 最大UIDを覚えておく
                        if (firstUid == -1) {
                            firstUid = uid;
                        }
                        
                        // 時間制限
                        if (!isEnableTimeLimit(info)) {
                            break;
                        }
                        
                        // コンタクトフィルタ:許可しないなら次のUIDへ
                        if (!isPassedContactsFilterAndSetWritingData(mContext, info)) {
                            continue;
                        }
                        
                        newMailInfo = info;
                        break;
                    }
                } else {
                    return null;
                }
            }
            
            final MailAccountInfo mailAccountInfo = getMailAccountInfo();
            // The stored UID is only ever moved forward. The early null returns above skip this
            // update.
            if (firstUid != -1 && mailAccountInfo.getNewestData() < firstUid) {
                GshockplusApplicationBase application = (GshockplusApplicationBase) mContext.getApplicationContext();
                application.getDBHelper().updateNewestDataMailAccount(
                        mailAccountInfo.getAddress(), firstUid);
            }
            
            return newMailInfo;
        }
        
        /**
         * fetchコマンドの応答をパースする.
         * @param lines 応答
         * @return
         * NewMailInfo
         */
        private NewMailInfo parseFetchResponse(List<String> lines) {
            NewMailInfo mailInfo = new NewMailInfo();
            String line = null;
            final int count = lines.size();
            for (int i = 0; i < count; i++) {
                line = lines.get(i);

                if (line == null) {
                    break;
                }

                // INTERNALDATE must appear before "From:". A From line that comes before any date
                // ends the loop without an address, so the method returns null.
                if (line.startsWith(RESPONSE_FROM_STR)) {
                    if (mailInfo.getDate() != 0) {
                        // Continuation lines of a folded From header are appended until an empty
                        // line or ")". Stopping at count - 1 keeps the final tagged status line
                        // out.
                        for (int j = i + 1; j < count - 1; j++) {
                            String fromPart = lines.get(j);
                            if (TextUtils.isEmpty(fromPart)
                                    || fromPart.equals(RESPONSE_CLOSE_PARENTHESIS_STR)) {
                                break;
                            }
                            line += fromPart;
                        }
                        mailInfo.setAddress(MailUtils.getAddressFromHeader(line.substring(RESPONSE_FROM_STR.length())));
                    }
                    break;
                } else if (line.contains(RESPONSE_INTERNALDATE_STR)) {
                    mailInfo.setDate(getInternaldateFromHeader(line));
                }
            }
            
            if (TextUtils.isEmpty(mailInfo.getAddress()) || mailInfo.getDate() == 0) {
                return null; // INTERNALDATEかFROMが取れなければ失敗
            }
            
            return mailInfo;
        }
        
        /**
         * メールヘッダから受信時刻を解析する．
         * 
         * @param header
         *            メールヘッダ
         * @return
         *            PIMの受信時刻
         */
        private long getInternaldateFromHeader(String header) {
            long date = 0;

            final String RESPONSE_DOUBLEQUOTE_STR = "\"";
            int start, last;
            start = header.indexOf(RESPONSE_INTERNALDATE_STR);
            // When there is no opening quote, indexOf returns -1, and -1 + 1 gives 0, which the
            // check below catches.
            start = header.indexOf(RESPONSE_DOUBLEQUOTE_STR,
                    start + RESPONSE_INTERNALDATE_STR.length()) + RESPONSE_DOUBLEQUOTE_STR.length();
            if (start <= 0) {
                return date;
            }

            last = header.indexOf(RESPONSE_DOUBLEQUOTE_STR, start);
            // -1 means there is no closing quote. Zero is impossible here because start is at
            // least 1.
            if (last <= 0) {
                return date;
            }

            // ex. 14-Aug-2013 18:26:46 -0700
            String dateStr = header.substring(start, last);
            // Locale.US lets English month abbreviations such as "Aug" parse on any device. "Z"
            // takes offsets such as "-0700", so the result is epoch milliseconds in UTC.
            SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss Z", Locale.US);
            try {
                Date dateObj = format.parse(dateStr);
                date = dateObj.getTime();
            } catch (ParseException e) {
                Log.w(Log.Tag.MAIL, "failed to parse date. date=" + dateStr, e);
                // 0 marks a failure, and parseFetchResponse treats a date of 0 as missing.
                return date;
            }
            Log.d(Log.Tag.MAIL, "getInternaldateFromHeader() date=" + dateStr + ", ret=" + date);
            return date;
        }
        
        /**
         * レスポンスを1行読み捨てる．
         * @return 成否
         */
        private boolean readOneLine() {
            // Reads the server greeting. This succeeds only when the second token is "OK", as in
            // "* OK ...".
            Future<ReadResponse> future;
            synchronized (mCloseLock) {
                if (mClosed) {
                    return false;
                }
                future = mReceiveResponseExecutor.submit(new OneLineReadResponseTask(mReader));
            }
            try {
                final ReadResponse readResponse = future.get(MailUtils.Const.RESPONSE_TIMEOUT,
                        TimeUnit.MILLISECONDS);
                return readResponse.mStatus;
            } catch (Exception e) {
                Log.w(Log.Tag.MAIL, "catch:" + e.toString(), e);
                return false;
            }
        }
        
        /**
         * コマンド送信と応答読み込みまで行う．
         * log用のマスク無し
         * @param command コマンド
         * @return 成否
         */
        private boolean sendDataAndReadResponse(String command) {
            return sendDataAndReadResponse(command, command);
        }
        
        /**
         * コマンド送信と応答読み込みまで行う．
         * @param command コマンド
         * @param logCommand logに残すコマンド
         * @return 成否
         */
        private boolean sendDataAndReadResponse(String command, String logCommand) {
            final String requestId = sendDataForImap(command, logCommand);
            if (requestId == null) {
                return false;
            }
            Future<ReadResponse> future;
            synchronized (mCloseLock) {
                if (mClosed) {
                    return false;
                }
                future = mReceiveResponseExecutor.submit(new ReadResponseTask(mReader, requestId));
            }

            ReadResponse readResponse;
            try {
                readResponse = future.get(MailUtils.Const.RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                Log.w(Log.Tag.MAIL, "catch:" + e.toString(), e);
                return false;
            }

            return readResponse.mStatus;
        }
        
        /**
         * コマンド送信．
         * プレフィックスを取得し，それをコマンドに付加して送信する．
         * log用のマスク無し
         * @param command コマンド
         * @return プレフィックス．
         * 送信失敗時nullを返す．
         */
        private String sendDataForImap(String command) {
            return sendDataForImap(command, command);
        }
        
        /**
         * コマンド送信．
         * プレフィックスを取得し，それをコマンドに付加して送信する．
         * @param command コマンド
         * @param logCommand logに出すコマンド
         * @return プレフィックス．
         * 送信失敗時nullを返す．
         */
        private String sendDataForImap(String command, String logCommand) {
            // The tag is incremented even when the send fails, so a tag is never reused within one
            // check.
            String prefix = String.valueOf(mPrefix++);
            if (sendData(prefix + " " + command, prefix + " " + logCommand)) {
                return prefix;
            } else {
                return null;
            }
        }
    }
    
    /**
     * IMAPのプレフィクスでのコマンドレスポンス取得用Callableタスク.
     */
    private static class ReadResponseTask implements Callable<ReadResponse> {

        /**
         * 受信用リーダー.
         */
        private final BufferedReader mReader;
        
        /**
         * プリフィクス文字列.
         */
        private final String mRequestId;
        
        /**
         * コンストラクタ.
         * @param reader 受信用リーダー
         * @param requestId プリフィクス文字列
         */
        public ReadResponseTask(BufferedReader reader, String requestId) {
            mReader = reader;
            mRequestId = requestId;
        }

        /**
         * Reads lines until it finds the line tagged with this request, collecting the untagged
         * lines along the way. The status is true only for "<tag> OK". A NO or BAD reply, end of
         * stream or an IOException leaves it false.
         */
        @Override
        public ReadResponse call() throws Exception {
            final ReadResponse retval = new ReadResponse();
            // Thread.interrupted() clears the interrupt flag, and an interrupt from shutdownNow
            // ends the loop before the next read.
            while (!Thread.interrupted()) {
                try {
                    final String line = mReader.readLine();
                    Log.d(Log.Tag.MAIL, "IMAP receive <-- [" + line + "]");
                    if (line == null) {
                        break;
                    }
                    retval.mLines.add(line);
                    final String[] tokens = MailUtils.split(line);
                    // For example, with tag "3", "3 OK done" sets the status to true, "3 NO
                    // failed" sets it to false, and "* 3 EXISTS" does not match because its first
                    // token is "*".
                    if (tokens.length > 0 && mRequestId.equals(tokens[0])) {
                        if (tokens.length > 1) {
                            retval.mStatus = RESPONSE_OK_STR.equals(tokens[1]);
                        }
                        break;
                    }
                } catch (IOException e){
                    Log.w(Log.Tag.MAIL, "catch:" + e.toString(), e);
                    retval.mStatus = false;
                    break;
                }
            }
            return retval;
        }
    }
    
    /**
     * サーバーレスポンス取得用Callableタスク.
     * 最初のレスポンスを読み捨て。
     */
    private static class OneLineReadResponseTask implements Callable<ReadResponse> {
        
        /**
         * 受信用リーダー.
         */
        private final BufferedReader mReader;
        
        /**
         * コンストラクタ.
         * @param reader 受信用リーダー
         */
        public OneLineReadResponseTask(BufferedReader reader) {
            mReader = reader;
        }

        @Override
        public ReadResponse call() throws Exception {
            final ReadResponse retval = new ReadResponse();
            try {
                final String line = mReader.readLine();
                Log.d(Log.Tag.MAIL, "IMAP receive <-- [" + line + "]");
                if (line != null) {
                    retval.mLines.add(line);
                    final String[] tokens = MailUtils.split(line);
                    if (tokens.length > 1) {
                        retval.mStatus = RESPONSE_OK_STR.equals(tokens[1]);
                    }
                }
            } catch (IOException e){
                Log.w(Log.Tag.MAIL, "catch:" + e.toString(), e);
                retval.mStatus = false;
            }
            return retval;
        }
        
    }
    
    /**
     * IMAP応答の解析結果．
     */
    private static class ReadResponse {
        /**
         * OKだったらtrueとする.
         */
        public boolean mStatus = false;
        
        /**
         * 応答テキスト行のリスト.
         */
        public final List<String> mLines = new ArrayList<String>();
    }
}
