package com.dradania.gshockplus.airdata;

import android.content.Context;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;

/**
 * Holds the one TransferUtility that FileUploader downloads the DST files from S3 with.
 */
public final class AWSS3Util {
	private static TransferUtility sTransferUtility;

	private AWSS3Util() {}

	/**
	 * Built on first use, bound to the application context so no Activity or Service is kept.
	 * @param context
	 * @return TransferUtility
	 */
	public static synchronized TransferUtility getTransferUtility(Context context) {
		if (sTransferUtility == null) {
			sTransferUtility = TransferUtility.builder()
					.context(context.getApplicationContext())
					.build();
		}
		return sTransferUtility;
	}
}
