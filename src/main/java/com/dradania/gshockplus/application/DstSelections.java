/*
 * Loads and checks a comma-separated DST selection table whose rows hold a number, a time zone in
 * hours, a DST difference in hours and a DST rule number. loadDstSelections reads the downloaded
 * copy when the DST version says to use it. It falls back to the bundled asset file when that
 * leaves no rows. load skips the first line and packs each row into four bytes, with both hour
 * fields in units of 15 minutes. checkDstSlectionFile treats a candidate file's first row as
 * expected column sums and compares them with totals over the remaining rows.
 */
package com.dradania.gshockplus.application;

import com.dradania.gshockplus.airdata.AirDataConfig.CheckFileResult;
import com.dradania.gshockplus.airdata.AirDataConfig.DstFile;
import com.dradania.gshockplus.util.FileReader;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.util.Log.Tag;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class DstSelections {
	//----------------------------------------
	// Index
	//----------------------------------------

	/** <i>No.<i>index */
	private static final int INDEX_NO = 0;

	/** <i>Time Zone<i>index */
	private static final int INDEX_TIMEZONE = 1;

	/** <i>DST Diff<i>index */
	private static final int INDEX_DST_DIFF = 2;

	/** <i>DST Rule No.<i>index */
	private static final int INDEX_DST_RULE = 3;

	/** Size of DST selection value */
	private static final int DST_SELECTION_VALUE_LENGTH = 4;

	//----------------------------------------
	// Fields
	//----------------------------------------

	/** List of DST Selection value */
	private final List<byte[]> mData;

	//----------------------------------------
	// public method
	//----------------------------------------

	public DstSelections(final List<byte[]> data) {
		// The list is stored as given, so getData hands out the stored arrays themselves.
		mData = data;
	}

	/**
	 * @return size of DST selection
	 */
	public int getSize() {
		return mData.size();
	}

	/**
	 * Gets the DST selection content.
	 *
	 * @param index
	 *            index
	 * @return DST selection content([No.,Time Zone,DST Diff,DST Rule No.],unit 15 minutes)
	 */
	public byte[] getData(final int index) {
		// index must lie in 0..getSize()-1, or List.get throws IndexOutOfBoundsException.
		return mData.get(index);
	}

	/**
	 * loads DST selections
	 *
	 * @param context
	 *            Context
	 * @return loaded DST selections
	 */
	public static DstSelections loadDstSelections(final GshockplusApplicationBase context) {
		final List<byte[]> data = new ArrayList<byte[]>();
		final String fileNameDstSelection = context.getConfig().mDstSelectionFilePath;

		// if selection file not found
		if (fileNameDstSelection == null) {
			// With no configured path the result is an empty selection set, never null.
			return new DstSelections(data);
		}

		// if use download file
		if (context.getDstVersion().isUseDownloadFile()) {
			// get selection file
			final File selectionFile = DstFile.SELECTION.getFile(context);
			if (selectionFile.exists()) {
				FileReader frSelection = null;
				try {
					frSelection = FileReader.createFromFile(selectionFile);
					load(frSelection, data);

				} catch(final IOException e) {
					Log.w(Tag.OTHER, "catch:", e);
				} finally {
					if (frSelection != null) {
						frSelection.close();
					}
				}
			}
		}

		// if download file is not used or broken
		if (data.isEmpty()) {
			FileReader frSelection = null;
			try {
				frSelection = FileReader.createFromAssets(context, fileNameDstSelection);
				load(frSelection, data);

			} catch(final IOException e) {
				Log.w(Tag.OTHER, "catch:", e);
			} finally {
				if (frSelection != null) {
					frSelection.close();
				}
			}
		}

		return new DstSelections(data);
	}

	private static void load(final FileReader frSelection, final List<byte[]> data) throws IOException {
		String line = null;
		boolean isFirst = true;
		// The first line is a header and is always skipped.
		while ((line = frSelection.readLine()) != null) {
			if (isFirst) {
				isFirst = false;
				continue;
			}
			final String[] values = line.split(",");
			// Rows with fewer than four fields are skipped; fields beyond the fourth are ignored.
			if (values.length < DST_SELECTION_VALUE_LENGTH) {
				Log.w(Tag.OTHER, "Unknown DST Selection data:" + line);
				continue;
			}
			try {
				// Hours become quarter-hours: "5.5" gives 330 minutes, then 330 / 15 = 22; "-3.5"
				// gives -14. Integer division drops any remainder below 15 minutes. A bad number
				// drops only this row.
				data.add(new byte[] {(byte) Integer.parseInt(values[INDEX_NO]),
						(byte) (Math.round(Float.parseFloat(values[INDEX_TIMEZONE]) * 60) / 15),
						(byte) (Math.round(Float.parseFloat(values[INDEX_DST_DIFF]) * 60) / 15),
						(byte) Integer.parseInt(values[INDEX_DST_RULE]) });
			} catch(final NumberFormatException e){
				Log.w(Tag.OTHER, "Unknown value:" + line, e);
			}
		}
	}

	private static int parseHourToMinite(final String time) throws NumberFormatException {
		// Converts hours to rounded minutes, e.g. "-9.5" gives -570; non-numeric text throws
		// NumberFormatException.
		return Math.round(Float.parseFloat(time) * 60);
	}

	/**
	 * check DST selection file
	 *
	 * @param file
	 *            DST selection file
	 * @return true:success / false:failure
	 */
	public static boolean checkDstSlectionFile(final File file) {
		if (!file.exists()) {
			Log.w(Tag.OTHER, "checkDstSlectionFile() file is not found.");
			return false;
		}

		// Stays NO_DATA for an empty file, which makes the check fail.
		CheckFileResult result = CheckFileResult.NO_DATA;
		// Starts at -1 so the first data row counts as 0, forcing numbers to run 0, 1, 2 in order.
		int size = -1;
		final int[] sizeCount = new int[DST_SELECTION_VALUE_LENGTH];
		FileReader fr = null;
		String str = null;
		try {
			fr = FileReader.createFromFile(file);
			final int[] total = new int[DST_SELECTION_VALUE_LENGTH];
			final int[] last = new int[DST_SELECTION_VALUE_LENGTH];
			// -1 in total marks that no first row was read; the final comparison depends on it.
			Arrays.fill(total, -1);
			Arrays.fill(last, 0);
			str = null;
			boolean first = true;
			while ((str = fr.readLine()) != null) {
				final String[] params = str.split(",");
				if (params.length < DST_SELECTION_VALUE_LENGTH) {
					Log.w(Tag.OTHER, "Unknown value:" + str);
					result = CheckFileResult.FORMAT_ERR;
					break;
				}
				if (first) {
					// The first row holds the expected sum of each column, with hour columns also
					// converted to minutes.
					total[INDEX_NO] = Integer.parseInt(params[INDEX_NO]);
					total[INDEX_TIMEZONE] = parseHourToMinite(params[INDEX_TIMEZONE]);
					total[INDEX_DST_DIFF] = parseHourToMinite(params[INDEX_DST_DIFF]);
					total[INDEX_DST_RULE] = Integer.parseInt(params[INDEX_DST_RULE]);
					first = false;
					continue;
				}
				final int no = Integer.parseInt(params[INDEX_NO]);
				final int timezone = parseHourToMinite(params[INDEX_TIMEZONE]);
				final int dstDiff = parseHourToMinite(params[INDEX_DST_DIFF]);
				final int dstRule = Integer.parseInt(params[INDEX_DST_RULE]);
				sizeCount[INDEX_NO] += no;
				sizeCount[INDEX_TIMEZONE] += timezone;
				sizeCount[INDEX_DST_DIFF] += dstDiff;
				sizeCount[INDEX_DST_RULE] += dstRule;
				size++;
				// check values(No, TimeZone, DstDiff, DstRule)
				if (size != no || no < 0 || 40 < no) {
					Log.w(Tag.OTHER, "invalid no:" + str);
					result = CheckFileResult.FORMAT_ERR;
					break;
				}

				// ±840 minutes is ±14 hours.
				if (timezone < -840 || 840 < timezone) {
					Log.w(Tag.OTHER, "invalid timezone:" + str);
					result = CheckFileResult.FORMAT_ERR;
					break;
				}

				// Only differences of 0, 0.5, 1 or 2 hours are accepted.
				if (dstDiff != 0 && dstDiff != 30 && dstDiff != 60 && dstDiff != 120) {
					Log.w(Tag.OTHER, "invalid dst-diff:" + str);
					result = CheckFileResult.FORMAT_ERR;
					break;
				}
				if (dstRule < 0 || 45 < dstRule) {
					Log.w(Tag.OTHER, "invalid dst-rule:" + str);
					result = CheckFileResult.FORMAT_ERR;
					break;
				}
			}

			// With data rows numbered 0, 1 and 2, the No. sum is 3, so the first row must hold 3
			// there. A file with only the first row passes when all of its values are zero.
			if (total[INDEX_NO] != -1 && CheckFileResult.FORMAT_ERR != result) {
				boolean sizeCheck = true;
				for (int i = 0; i < sizeCount.length; i++) {
					sizeCheck &= total[i] == sizeCount[i];
				}
				result = sizeCheck ? CheckFileResult.SUCCESS : CheckFileResult.SIZE_CHECK_ERR;
				if (!sizeCheck) {
					Log.w(Tag.OTHER, "checkDstSlectionFile size=" + Arrays.toString(total) +  ", count=" + Arrays.toString(sizeCount));
				}
			}
		} catch (final NumberFormatException e) {
			Log.w(Tag.OTHER, "Unknown value:" + str , e);
			result = CheckFileResult.FORMAT_ERR;
		} catch (final IOException e) {
			Log.w(Tag.OTHER, "catch:", e);
		} finally {
			if (fr != null) {
				fr.close();
			}
		}
		// Only SUCCESS returns true; an IOException leaves the result not SUCCESS.
		boolean ret = (result == CheckFileResult.SUCCESS);
		Log.d(Tag.OTHER, "checkDstSlectionFile() ret=" + ret);
		Log.d(Tag.OTHER, "[VALD] " + file.getName() + ", result=" + result);
		return ret;
	}
}
