package com.cyvevex.digipass.sdk.utils.qrcodescanner;

/**
 * Error of the image scanner, handed back to the activity that started it as the
 * {@code "output_exception"} extra of result 2. Its code goes into the InternalError message.
 */
public class QRCodeScannerSDKException extends Exception {

	private final int errorCode;

	public QRCodeScannerSDKException(int errorCode) {
		super("Scanner error " + errorCode);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
