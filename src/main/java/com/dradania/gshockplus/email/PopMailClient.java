/*
 * Checks a POP3 mailbox for the newest new message that passes the account's filters and reports
 * it to a listener. checkNewMail queues a MailCheckTask on one single-thread executor; the task
 * connects, reads the greeting, sends USER and PASS, lists message numbers, then fetches headers
 * with TOP from the highest number down. Each server reply is read by a task on a second
 * single-thread executor, so the wait can be bounded by a timeout. close() shuts both executors
 * down under mCloseLock, and every submit first checks mClosed under that same lock, so nothing is
 * handed to an executor after shutdown.
 */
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
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class PopMailClient {
	
	private static final String TAG = "POP";
	
	private static final String RESPONSE_OK_STR = "+OK";
	private static final String RESPONSE_ERR_STR = "-ERR";
	private static final String RESPONSE_PERIOD_STR = ".";
	private static final String RESPONSE_FROM_STR = "From:";
	private static final String RESPONSE_DATE_STR = "Date:";
	
	private final Context mContext;
	private final ExecutorService mMainExecutor;
	private final ExecutorService mReceiveResponseExecutor;
	private final Object mCloseLock = new Object();
	/**
	 * Guarded by mCloseLock; set only by close() and never reset.
	 */
	private boolean mClosed = false;

	public PopMailClient(Context context) {
		mContext = context;
		mMainExecutor = Executors.newSingleThreadExecutor();
		mReceiveResponseExecutor = Executors.newSingleThreadExecutor();
	}

	public void close() {
		synchronized (mCloseLock) {
			// shutdownNow interrupts running tasks, which ReadResponseTask checks between lines.
			mMainExecutor.shutdownNow();
			mReceiveResponseExecutor.shutdownNow();
			mClosed = true;
		}
	}

	/**
	 * When the client is already closed, no task is queued and the listener gets null with
	 * UNKNOWN_ERR on the caller's thread instead.
	 */
	public void checkNewMail(GshockplusUtil.DeviceType deviceType, MailAccountInfo mailAccount, boolean enableFilteringForFirstAccess,
			long checkTimeLimit, boolean enableContactsFilter, IOnFinishedMailCheckListener listener) {

		boolean closed;
		synchronized (mCloseLock) {
			closed = mClosed;
			if (!closed) {
				mMainExecutor.execute(new MailCheckTask(deviceType, mailAccount, enableFilteringForFirstAccess,
						checkTimeLimit, enableContactsFilter, listener));
			}
		}

		// The listener is called outside the synchronized block, so its code never runs while
		// mCloseLock is held.
		if (closed) {
			listener.onFinishedMailCheck(null, ResultCode.UNKNOWN_ERR);
		}
	}

	private class MailCheckTask extends MailCheckBase implements Runnable {

		private final IOnFinishedMailCheckListener mListener;

		public MailCheckTask(GshockplusUtil.DeviceType deviceType, MailAccountInfo mailAccount, boolean enableFilteringForFirstAccess,
				long checkTimeLimit, boolean enableContactsFilter, IOnFinishedMailCheckListener listener) {
			super(TAG, deviceType, mailAccount, enableFilteringForFirstAccess, checkTimeLimit, enableContactsFilter);
			mListener = listener;
		}

		@Override
		public void run() {
			Log.d(Log.Tag.MAIL, "run mail check [" + getMailAccountInfo().getAccountName() + "]");
			ResultCode result = ResultCode.UNKNOWN_ERR;
			NewMailInfo mailInfo = null;
			boolean login = false;
			try {
				boolean connect = connect();
				if (!connect) {
					result = ResultCode.NOT_RESPONDING_SERVER;
					return;
				}
				boolean helloResponse = readOneLine();
				if (!helloResponse) {
					result = ResultCode.NOT_RESPONDING_SERVER;
					return;
				}
				user();
				boolean userResponse = readOneLine();
				if (!userResponse) {
					result = ResultCode.INCORRECT_ACCOUNT;
					return;
				}
				// The PASS reply is not read here; it arrives ahead of the LIST reply. If it is
				// "-ERR", ReadResponseTask stops there, list() returns null and the result is
				// INCORRECT_ACCOUNT.
				pass();
				// Set right after PASS is sent, so QUIT is sent in finally even when the login is
				// then rejected.
				login = true;
				int[] listNumberDescOrder = list();
				if (listNumberDescOrder == null) {
					result = ResultCode.INCORRECT_ACCOUNT;
					return;
				} else {
					// An empty mailbox still counts as SUCCESS, with a null mailInfo.
					result = ResultCode.SUCCESS;
					if (listNumberDescOrder.length != 0) {
						mailInfo = top(listNumberDescOrder);
						return;
					}
				}
			} finally {
				if (login) {
					quit();
				}
				disconnect();
				mListener.onFinishedMailCheck(mailInfo, result);
			}
		}

		private void user() {
			String accountName = getMailAccountInfo().getAccountName();
			sendData("USER " + accountName);
		}

		private void pass() {
			String password = getMailAccountInfo().getAccountPassword();
			sendData("PASS " + password, "PASS *****");
		}

		private void quit() {
			sendData("QUIT");
		}

		/**
		 * The lines read start with the PASS reply and then the LIST reply. Every "+OK" line and
		 * the "." terminator are skipped. Each line with at least two tokens, such as "3 1200",
		 * adds its first token, so the listing 1, 2, 3 becomes the array 3, 2, 1.
		 */
		private int[] list() {
			ReadResponse res = sendDataAndReadResponse("LIST");
			if (res == null || !res.mStatus) {
				return null;
			}
			if (!res.mStatus) {
				return null;
			}
			List<Integer> mails = new ArrayList<Integer>();
			for (String line : res.mLines) {
				if (line.startsWith(RESPONSE_OK_STR) || line.equals(RESPONSE_PERIOD_STR)) {
					continue;
				}
				String[] tk = MailUtils.split(line);
				if (tk.length > 1) {
					mails.add(MailUtils.toInt(tk[0]));
				}
			}
			int[] mailNumberAscOrder = new int[mails.size()];
			for (int i = 0; i < mailNumberAscOrder.length; i++) {
				mailNumberAscOrder[i] = mails.get(i);
			}
			// Sorted in place to descending order, so top() starts at the highest message number.
			MailUtils.sortDescendingOrder(mailNumberAscOrder);
			return mailNumberAscOrder;
		}

		/**
		 * Sends "TOP n 0" to get headers only. Any failed read returns null at once without
		 * touching the stored date. The loop stops at the first message not newer than the stored
		 * newest date or outside the time limit, and returns the first one the contacts filter
		 * accepts. Example: stored date 1000, message 5 at 1300 rejected by contacts, message 4 at
		 * 1200 accepted, so message 4 is returned and 1300 is saved.
		 */
		private NewMailInfo top(int[] listNumberDescOrder) {
			long latestDate = -1;
			NewMailInfo mailInfo = null;
			for (int number : listNumberDescOrder) {
				String cmd = "TOP " + number + " " + 0;
				ReadResponse res = sendDataAndReadResponse(cmd);
				if (res == null || !res.mStatus) {
					return null;
				}
				NewMailInfo fetchResponse = parseFetchResponse(res.mLines);
				if (fetchResponse == null) {
					continue;
				}
				if (isTooFuture(fetchResponse)) {
					continue;
				}
				if (fetchResponse.getDate() <= getMailAccountInfo().getNewestData()) {
					mailInfo = null;
					break;
				}
				// Takes the date of the first message past the date checks, even if a later filter
				// rejects it, so it becomes the new baseline.
				if (latestDate == -1) {
					latestDate = fetchResponse.getDate();
				}
				if (!isEnableTimeLimit(fetchResponse)) {
					mailInfo = null;
					break;
				}
				// Mails rejected by the contacts filter are skipped and the next one is checked
				if (isPassedContactsFilterAndSetWritingData(mContext, fetchResponse)) {
					mailInfo = fetchResponse;
					break;
				}
			}
			MailAccountInfo mailAccountInfo = getMailAccountInfo();
			// latestDate still -1 means no message got past the date checks, so nothing is
			// written.
			if (latestDate != -1 && mailAccountInfo.getNewestData() < latestDate) {
				((GshockplusApplicationBase) mContext.getApplicationContext()).getDBHelper()
						.updateNewestDataMailAccount(mailAccountInfo.getAddress(), latestDate);
			}
			return mailInfo;
		}

		/**
		 * Scans headers for From and Date and stops once both are found. A From value may be
		 * folded over later lines; those are appended until a blank line, ".", or a line starting
		 * with a header name. The bound size - 1 keeps the last line out. The method returns null
		 * if the address is empty or the date is 0, which is also getDateFromHeader's failure
		 * value.
		 */
		private NewMailInfo parseFetchResponse(List<String> lines) {
			NewMailInfo fetchResponse = new NewMailInfo();
			int size = lines.size();
			for (int i = 0; i < size; i++) {
				String line = lines.get(i);
				if (line == null) {
					break;
				}
				if (line.startsWith(RESPONSE_FROM_STR)) {
					String str = line;
					for (int j = i + 1; j < size - 1; j++) {
						String from = lines.get(j);
						if (TextUtils.isEmpty(from) || from.equals(RESPONSE_PERIOD_STR)) {
							break;
						}
						// Matches a header name such as "Subject:" at the start of the line:
						// printable non-space characters ending in a colon.
						Pattern mime = Pattern.compile("^([!-~]+:)");
						if (mime.matcher(from).find()) {
							break;
						}
						str += from;
					}
					fetchResponse.setAddress(MailUtils.getAddressFromHeader(str
							.substring(RESPONSE_FROM_STR.length())));

				} else if (line.startsWith(RESPONSE_DATE_STR)) {
					fetchResponse.setDate(getDateFromHeader(line));
				}
				if (fetchResponse.getAddress() != null && fetchResponse.getDate() != 0) {
					break;
				}
			}
			if (TextUtils.isEmpty(fetchResponse.getAddress()) || fetchResponse.getDate() == 0) {
				return null;
			}
			return fetchResponse;
		}

		/**
		 * Returns epoch milliseconds, or 0 if parsing fails.
		 */
		private long getDateFromHeader(String strLine) {
			String str = strLine.substring(RESPONSE_DATE_STR.length()).trim();
			// Locale.US lets English day and month names parse on any device locale. parse(String)
			// may leave trailing text, such as a zone comment, unread.
			// The weekday is optional, so a header that starts with a digit has none.
			String pattern = !str.isEmpty() && Character.isDigit(str.charAt(0))
					? "dd MMM yyyy HH:mm:ss Z" : "EEE, dd MMM yyyy HH:mm:ss Z";
			SimpleDateFormat dtObj = new SimpleDateFormat(pattern, Locale.US);
			long ret = 0;
			try {
				ret = dtObj.parse(str).getTime();
				Log.d(Log.Tag.MAIL, "getDateFromHeader() date=" + str + ", ret=" + ret);
			} catch (ParseException e) {
				Log.w(Log.Tag.MAIL, "failed to parse date. date=" + str, e);
			}
			return ret;
		}

		/**
		 * True only for a single reply line starting with "+OK". A closed client, timeout,
		 * interruption or end of stream all give false.
		 */
		private boolean readOneLine() {
			Future<ReadResponse> future;
			synchronized (mCloseLock) {
				if (mClosed) {
					return false;
				}
				future = mReceiveResponseExecutor.submit(new OneLineReadResponseTask(mReader));
			}
			try {
				ReadResponse result = future.get(MailUtils.Const.RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS);
				return result.mStatus;
			} catch (Exception e) {
				Log.w(Log.Tag.MAIL, "catch:" + e.toString(), e);
			}
			return false;
		}

		/**
		 * Returns null if the send fails, the client is closed, or the wait times out or throws.
		 * Otherwise mStatus tells whether the reply ended with ".".
		 */
		private ReadResponse sendDataAndReadResponse(String data) {
			boolean succeed = sendData(data);
			if (!succeed) {
				return null;
			}
			Future<ReadResponse> future;
			synchronized (mCloseLock) {
				if (mClosed) {
					return null;
				}
				future = mReceiveResponseExecutor.submit(new ReadResponseTask(mReader));
			}
			try {
				return future.get(MailUtils.Const.RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS);
			} catch (Exception e) {
				Log.w(Log.Tag.MAIL, "catch:" + e.toString(), e);
			}
			return null;
		}
	}

	/**
	 * mStatus is true only when ReadResponseTask reached a "." line.
	 */
	private static class ReadResponse {
		public final List<String> mLines = new ArrayList<String>();
		public boolean mStatus = false;
	}

	/**
	 * Reads lines until ".", a "-ERR" line, end of stream, an IOException or an interrupt. Every
	 * line read, including the terminator, is kept in mLines.
	 */
	private static class ReadResponseTask implements Callable<ReadResponse> {

		private final BufferedReader mReader;

		public ReadResponseTask(BufferedReader reader) {
			mReader = reader;
		}

		@Override
		public ReadResponse call() throws Exception {
			ReadResponse response = new ReadResponse();
			// Thread.interrupted also clears the flag. It is checked only between reads, so a read
			// already blocked keeps waiting.
			while (!Thread.interrupted()) {
				try {
					String readLine = mReader.readLine();
					Log.d(Log.Tag.MAIL, "POP receive <-- [" + readLine + "]");
					if (readLine == null) {
						response.mStatus = false;
						break;
					}
					response.mLines.add(readLine);
					if (readLine.equals(RESPONSE_PERIOD_STR)) {
						response.mStatus = true;
						break;
					}
					if (readLine.startsWith(RESPONSE_ERR_STR)) {
						response.mStatus = false;
						break;
					}
				} catch (IOException e) {
					Log.w(Log.Tag.MAIL, "catch:" + e.toString(), e);
					response.mStatus = false;
					break;
				}
			}
			return response;
		}
	}

	/**
	 * Used for the greeting and the USER reply, which are one line each and have no "."
	 * terminator.
	 */
	private static class OneLineReadResponseTask implements Callable<ReadResponse> {

		private final BufferedReader mReader;

		public OneLineReadResponseTask(BufferedReader reader) {
			mReader = reader;
		}

		@Override
		public ReadResponse call() throws Exception {
			ReadResponse response = new ReadResponse();
			try {
				String readLine = mReader.readLine();
				Log.d(Log.Tag.MAIL, "POP receive <-- [" + readLine + "]");
				if (readLine != null) {
					response.mLines.add(readLine);
					response.mStatus = readLine.startsWith(RESPONSE_OK_STR);
				} else {
					response.mStatus = false;
				}
			} catch (IOException e) {
				Log.w(Log.Tag.MAIL, "catch:" + e.toString(), e);
				response.mStatus = false;
			}
			return response;
		}
	}
}
