package com.cyvevex.digipass.mobile.android.views.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyvevex.digipass.sdk.utils.qrcodescanner.QRCodeScannerSDKException;

/**
 * Stand-in for the camera scanner activity of the scanner SDK (neither the SDK nor a camera can be
 * had here). It reads no image: the harness or a test gives it the text it "sees" through
 * {@link #scan} (or an error through {@link #fail}), and it answers DigipassActivity with the
 * results that activity reads: RESULT_OK with {@code "output_result"} and
 * {@code "output_code_type"} (1 = QR code, 2 = the second image type), RESULT_CANCELED on Back,
 * 2 with a {@link QRCodeScannerSDKException} in {@code "output_exception"}, and 3 when it is
 * stopped before it has a result.
 */
public class KillableQRCodeScannerSDKActivity extends Activity {

    private static KillableQRCodeScannerSDKActivity current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
    }

    /**
     * The open scanner sees {@code text} as an image of {@code codeType} (1 or 2), if it was asked
     * for that type ("extra_code_type" 1, 2, or 3 for both). Returns false when no scanner is open
     * or the type was not asked for.
     */
    public static boolean scan(String text, int codeType) {
        KillableQRCodeScannerSDKActivity a = current;
        int asked = a == null ? 0 : a.getIntent().getIntExtra("extra_code_type", 3);
        if (a == null || (asked != 3 && asked != codeType)) {
            return false;
        }
        a.answer(RESULT_OK, new Intent().putExtra("output_result", text).putExtra("output_code_type", codeType));
        return true;
    }

    /** The open scanner fails with {@code errorCode}. Returns false when no scanner is open. */
    public static boolean fail(int errorCode) {
        KillableQRCodeScannerSDKActivity a = current;
        if (a == null) {
            return false;
        }
        a.answer(2, new Intent().putExtra("output_exception", new QRCodeScannerSDKException(errorCode)));
        return true;
    }

    @Override
    public void onBackPressed() {
        answer(RESULT_CANCELED, null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!isFinishing()) {
            answer(3, null);
        }
    }

    @Override
    protected void onDestroy() {
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }

    private void answer(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }
}
