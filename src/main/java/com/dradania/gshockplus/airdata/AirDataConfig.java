/*
 * Holds the fixed settings for downloading the overseas time-zone rule files. It defines the local
 * folder under the app's files directory, the storage bucket and key path each file is fetched
 * from, and the retry limit. It also has helpers that turn a UTC millisecond time into a date
 * string. DstFile ties each rule file name to a priority, and getSortFiles orders the files by it.
 * getFile and getAWSS3DownloadKey both build on the shared folder name, so the local and remote
 * paths end in the same file name.
 */
package com.dradania.gshockplus.airdata;

import android.content.Context;
import android.text.format.DateFormat;

import com.dradania.gshockplus.gts.TimeCorrectInfo;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.TimeZone;

/**
 * 海外電波受信設定クラス<br>
 */
public class AirDataConfig {

	/** リトライ回数 */
	public static final int SERVER_ACCESS_RETRY_COUNT = 3;

	/** ホスト名 */
	private static final String HOST_NAME = "dstinfo";

	/** DSTRuleフォルダ名 */
	private static final String DSTRULE_FOLDER_NAME = "dstrule";

	/** バケット(本番) */
	private static final String S3_BUCKET_PRODUCTION = "deli-cawatdl01";

	/** 日時表示フォーマット */
	private static final CharSequence FORMAT = "yyyy年MM月dd日 HH:mm:ss z";

	/**
	 * 都市情報ファイル検証結果<br>
	 */
	public enum CheckFileResult {
		/** 正常 */
		SUCCESS,
		/** ファイル無し */
		NO_DATA,
		/** 読み込み・書き込み時に例外 */
		FORMAT_ERR,
		/** サイズチェックエラー */
		SIZE_CHECK_ERR;
	}

	/**
     * 対象ファイル<br>
	 * 各種ファイルの優先順位を保持する
     */
    public enum DstFile {
		/**
		 * The priority of VERSION is 99, so getSortFiles puts it after the six data files whatever
		 * order the constants are declared in.
		 */
		CITY_HT(1, "dst_city_ht.txt"),
		CITY_HTADD(2, "dst_city_htadd.txt"),
		CITY_WT(3, "dst_city_wt.txt"),
		RULE(4, "dst_rule.txt"),
		SELECTION(5, "dst_selection.txt"),
		RAMADAN(6, "dst_ramadan.txt"),
		VERSION(99, "dst_version.txt");

		private final int mPriority;
		private final String mFileName;

	    private DstFile(int priority, String fileName) {
	    	mPriority = priority;
	    	mFileName = fileName;
	    }

		public String getFileName() {
			return mFileName;
		}

		public File getFile(Context context) {
			return new File(getDstRuleDir(context), getFileName());
		}

	    /**
	     * AWS S3のバケットを取得する
	     * @return AWS S3バケット
	     */
	    public static String getAWSS3Bucket() {
			return S3_BUCKET_PRODUCTION;
	    }

		/**
	     * フォルダも含めたダウンロードキーを取得する
		 * @return キー
		 */
		public String getAWSS3DownloadKey() {
			// For example, RULE gives "dstinfo/dstrule/dst_rule.txt"; the folder segment is the
			// same constant used for the local directory.
			return HOST_NAME + "/" + DSTRULE_FOLDER_NAME + "/" + getFileName();
		}

		/**
	     * 処理順にソートして取得する
		 * @return ソートされた DstFile
		 */
		public static DstFile[] getSortFiles() {
			// values() returns a new array on each call, so sorting it in place leaves other
			// callers' order unchanged; the subtraction comparator cannot overflow with priorities
			// this small.
			DstFile[] files = values();
			Arrays.sort(files, new Comparator<DstFile>() {
				@Override
				public int compare(DstFile file0, DstFile file1) {
					return file0.mPriority - file1.mPriority;
				}
			});
			return files;
		}
	}

	/* 日時の表示用 */
	static final TimeZone TIMEZONE_UTC = TimeCorrectInfo.getCommonTimeZoneUTC();

	private AirDataConfig() {}

	/**
	 * 海外電波受信のDSTRuleフォルダを取得する。<BR>
	 * @param context
	 * @return DSTRuleフォルダ
	 */
	public static File getDstRuleDir(Context context) {
		return new File(context.getFilesDir(), DSTRULE_FOLDER_NAME);
	}

	/**
	 * 現在のデフォルトタイムゾーンでの日時文字列を取得する<br>
	 *    現在時刻をデフォルトフォーマット( "yyyy年MM月dd日 HH:mm:ss z" )で文字列化する。
	 * @param time 現在時刻(UTCミリ秒)
	 * @return String 現在時刻の文字列
	 */
	public static final String toTimeString(long time) {
		// Delegates using the time zone held by the TimeCorrectInfo instance.
		return toTimeString(time, TimeCorrectInfo.getInstance().getDefaultTimeZone());
	}

	/**
	 * 指定タイムゾーンでの日時文字列を取得する<br>
	 *    現在時刻をデフォルトフォーマット( "yyyy年MM月dd日 HH:mm:ss z" )で文字列化する。
	 * @param time 現在時刻(UTCミリ秒)
	 * @param tz タイムゾーン
	 * @return String 現在時刻の文字列
	 */
	public static final String toTimeString(long time, TimeZone tz) {
		Calendar cal = TimeCorrectInfo.getCommonCalendar(tz, time);
		// The pattern is applied in the Calendar's own zone, and the 'z' letter prints that zone's
		// short name.
		return DateFormat.format(FORMAT, cal).toString();
	}
}
