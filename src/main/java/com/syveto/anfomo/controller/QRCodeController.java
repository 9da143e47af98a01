package com.syveto.anfomo.controller;

public class QRCodeController
{
	public static final String QR_CODE_FLAG = "com.syveto.anfomo.controller.barcode";

	/**
	 * Basic check to see if the barcode has the <b>fomo.xp</b> pro echo flag
	 * 
	 * @param barcodeIn
	 *            The barcode value to check
	 * @return Whether or not this barcode represents a Pro Echo
	 */
	public static boolean isProPing(String barcodeIn)
	{
		// The flag may appear anywhere in the value and in any case, so "X-FOMO.XP-1" matches.
		// Null returns false.
		if (barcodeIn != null)
		{
			final String cleanedBarcode = barcodeIn.toLowerCase();

			return cleanedBarcode.contains("fomo.xp");
		}
		else
		{
			return false;
		}
	}

	/**
	 * Basic check to see if the barcode has the <b>fomo.pp</b> personal ping flag
	 * 
	 * @param barcodeIn
	 *            The barcode value to check
	 * @return Whether or not this barcode represents a Personal Ping
	 */
	public static boolean isPersonalPing(String barcodeIn)
	{
		if (barcodeIn != null)
		{
			// Compare case-insensitively
			String cleanedBarcode = barcodeIn.toLowerCase();

			// This is a substring match, so a value that holds both flags passes both checks.
			return cleanedBarcode.contains("fomo.pp");
		}
		else
		{
			return false;
		}
	}
}
