package com.dradania.gshockplus.application;

import com.dradania.gshockplus.airdata.AirDataConfig.CheckFileResult;
import com.dradania.gshockplus.airdata.AirDataConfig.DstFile;
import com.dradania.gshockplus.ble.common.BleUtil;
import com.dradania.gshockplus.util.FileReader;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.util.Log.Tag;

import java.io.File;
import java.io.IOException;

/**
 * Version row read from a CSV file: application version, watch data version and display version
 * text.
 */
public final class DstVersion {
	//----------------------------------------
	// Constant
	//----------------------------------------

	/** Minimum datum length */
	private static final int MIN_LENGTH = 3;

	/** Application version index */
	private static final int INDEX_APP_VERSION = 0;

	/** Watch DST data version index */
	private static final int INDEX_WATCH_VERSION = 1;

	/** Display DST version index */
	private static final int INDEX_DISP_VERSION = 2;

	//----------------------------------------
	// Field
	//----------------------------------------

	/** whether to use a downloaded file */
	private final boolean mUseDownloadFile;

	/** Application version */
	private final int mAppVersion;

	/** Watch DST data version(BCD) */
	private final int mWatchVersion;

	/** Display DST version */
	private final String mDispVersion;

	//----------------------------------------
	// public method
	//----------------------------------------

	private DstVersion(final boolean useDownloadFile, final int appVersion, final int watchVersion,
			final String dispVersion) {
		mUseDownloadFile = useDownloadFile;
		mAppVersion = appVersion;
		mWatchVersion = watchVersion;
		mDispVersion = dispVersion;
	}
	/**
	 * whether to use a downloaded file
	 *
	 * @return true:file downloaded / false:file not downloaded
	 */
	public boolean isUseDownloadFile() {
		return mUseDownloadFile;
	}
	/**
	 * @return Application version
	 */
	public int getAppVersion() {
		return mAppVersion;
	}

	/**
	 * @return DST data version for watch(BCD)
	 */
	public int getWatchVersion() {
		return mWatchVersion;
	}

	/**
	 * @return display DST version
	 */
	public String getDisplayVersion() {
		return mDispVersion;
	}

	/**
	 * loads DST version
	 *
	 * @param context
	 *            Context
	 * @return DST version<br>
	 *         <i>If we could not read from the file DST version, get the version
	 *         in the Application.<i><br>
	 * <br>
	 *         Exception
	 *         <ul>
	 *         <li>If DST version file not found on the Application.</li>
	 *         <li>If the DST version file broken on the Application.</li>
	 *         </ul>
	 */
	public static DstVersion loadDstVersion(final GshockplusApplicationBase context) {
		final String fileNameDstVersion = context.getConfig().mDstVersionFilePath;

		// if version file not found
		if (fileNameDstVersion == null) {
			// The bundled asset is required. A missing path or an unparsable asset throws even
			// when a valid downloaded file exists.
			throw new RuntimeException("not found Dst Version file.");
		}

		// load version file on Application
		FileReader frVersionOnApp = null;
		DstVersion versionOnApp = null;
		try {
			frVersionOnApp = FileReader.createFromAssets(context, fileNameDstVersion);
			versionOnApp = load(frVersionOnApp, false);
		}catch(final IOException e) {
			Log.w(Tag.OTHER, "catch:", e);
		}finally {
			if (frVersionOnApp != null) {
				frVersionOnApp.close();
			}
		}
		if (versionOnApp == null) {
			throw new RuntimeException("Dst Version file is broken.");
		}

		// get version file
		final File file = DstFile.VERSION.getFile(context);
		// A downloaded file that exists and parses wins and is flagged as downloaded. Otherwise
		// the asset version is returned with the flag false. DstSelections reads its downloaded
		// file only under that flag.
		if (file.exists()) {
			FileReader frVersion = null;
			try {
				frVersion = FileReader.createFromFile(file);
				final DstVersion version = load(frVersion, true);
				if (version != null) {
					return version;
				}
			}catch(final IOException e) {
				Log.w(Tag.OTHER, "catch:", e);
			}finally {
				if (frVersion != null) {
					frVersion.close();
				}
			}
		}
		return versionOnApp;
	}

	/**
	 * loads DST version file
	 *
	 * @param frVersion
	 *            FileReader
	 * @param useDownloadFile
	 *            whether to use a downloaded file
	 * @return DST version
	 * @throws IOException
	 */
	private static DstVersion load(final FileReader frVersion, final boolean useDownloadFile)
			throws IOException {
		String line = null;
		// The first line is the check row compared by checkDstVersionFile, so it is skipped.
		boolean readHeader = true;
		while ((line = frVersion.readLine()) != null) {
			// skip header column
			if (readHeader) {
				readHeader = false;
				continue;
			}

			final String[] values = line.split(",");

			// check data length
			if (values.length < MIN_LENGTH) {
				Log.w(Tag.OTHER, "Unknown value:" + line);
				continue;
			}

			// parse version
			try {
				final int app = Integer.parseInt(values[INDEX_APP_VERSION]);
				// The watch version is stored as converted by BleUtil.toBCDFromInt, while
				// checkDstVersionFile compares the unconverted number. The display version is kept
				// as raw text.
				final int watch = BleUtil.toBCDFromInt(Integer
						.parseInt(values[INDEX_WATCH_VERSION]));
				final String disp = values[INDEX_DISP_VERSION];
				return new DstVersion(useDownloadFile, app, watch, disp);
			}catch(final NumberFormatException e) {
				Log.w(Tag.OTHER, "Unknown value:" + line, e);
			}
		}
		return null;
	}

	/**
	 * Check dst version file.
	 *
	 * @param file
	 *            file
	 * @return Version., -1:Error
	 */
	public static int checkDstVersionFile(final File file) {
		if (!file.exists()) {
			Log.w(Tag.OTHER, "checkDstVersionFile() file is not found.");
			return -1;
		}
		CheckFileResult result = CheckFileResult.NO_DATA;
		int ver = -1;
		FileReader fr = null;
		String str = null;
		try {
			fr = FileReader.createFromFile(file);
			boolean first = true;
			// The first line holds the expected app version, watch version and display text
			// length. Only the second line is compared; later lines are never read.
			int[] firstVal = new int[3];
			while ((str = fr.readLine()) != null) {
				String[] params = str.split(",");
				if (params.length < 3) {
					Log.w(Tag.OTHER, "Unknown value:" + str);
					result = CheckFileResult.FORMAT_ERR;
					break;
				}
				if (first) {
					firstVal[INDEX_APP_VERSION] = Integer.parseInt(params[INDEX_APP_VERSION]);
					firstVal[INDEX_WATCH_VERSION] = Integer.parseInt(params[INDEX_WATCH_VERSION]);
					firstVal[INDEX_DISP_VERSION] = Integer.parseInt(params[INDEX_DISP_VERSION]);
					first = false;
				} else {
					int appVersion = Integer.parseInt(params[INDEX_APP_VERSION]);
					int watchVersion = Integer.parseInt(params[INDEX_WATCH_VERSION]);
					String dispVersion = params[INDEX_DISP_VERSION];
					
					boolean sizeCheck = true;
					sizeCheck &= firstVal[INDEX_APP_VERSION] == appVersion;
					sizeCheck &= firstVal[INDEX_WATCH_VERSION] == watchVersion;
					// The display version is checked by length only: a first row of "3,12,5"
					// accepts a data row "3,12,1.2.3".
					sizeCheck &= firstVal[INDEX_DISP_VERSION] == dispVersion.length();
					
					if(sizeCheck) {
						// The app version is returned only on SUCCESS. An empty file, a
						// header-only file, a mismatch or a parse error gives -1.
						ver = appVersion;
						result = CheckFileResult.SUCCESS;
					} else {
						result = CheckFileResult.SIZE_CHECK_ERR;
					}
					
					break;
				}
			}

		} catch (NumberFormatException e) {
			Log.w(Tag.OTHER, "Unknown value:" + str , e);
			result = CheckFileResult.FORMAT_ERR;
		} catch (IOException e) {
			Log.w(Tag.OTHER, "catch:", e);
		} finally {
			if (fr != null) {
				fr.close();
			}
		}
		Log.d(Tag.OTHER, "checkDstVersionFile() ret=" + ver);
		Log.d(Tag.OTHER, "[VALD] " + file.getName() + ", result=" + result);
		return ver;
	}
}
