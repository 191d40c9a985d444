package com.cyvevex.digipass.mobile.android.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;

import com.cyvevex.digipass.mobile.android.views.theme.UiConstants;
import com.cyvevex.dp4mobile.common.exception.CodedException;

/**
 * Error reporter.
 * 
 */
public class ErrorReporter implements UiConstants {

  /**
   * Show an error popup.
   * 
   * @param error
   *          error
   */
  public static void showErrorDialog(final Throwable error) {
    // The dialog is built on the UI thread of whichever activity is current at call time. Failures
    // while building it are caught inside the runnable and logged with the error.
    DPMobileApplication.getCurrentActivity().runOnUiThread((new Runnable() {
      @Override
      public void run() {

        try {
          // Build popup
          AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(DPMobileApplication.getCurrentActivity());
          String errorMessage = buildErrorMessage(error);
          dialogBuilder.setMessage(errorMessage);
          dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            /** @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface) */
            @Override
            public void onCancel(DialogInterface dialog) {
              throw new Error(error);
            }
          });
          dialogBuilder.show();

        } catch (Throwable err) {
          Log.e("ErrorReporter", buildErrorMessage(error), err);
        }
      }
    }));

  }

  /**
   * Build error message.
   * 
   * @param error
   *          error
   * @return error_message
   */
  public static String buildErrorMessage(Throwable error) {
    // Walks the cause chain and writes one paragraph per level, separated by a blank line. A
    // CodedException contributes only its message. Any other throwable contributes its class name
    // and, when non-empty, its message. Example: a CodedException "A" caused by IOException "x"
    // gives "A\n\nAn unexpected error occurred: java.io.IOException - x". error must be non-null.
    StringBuffer txtError = new StringBuffer();
    Throwable loopError = error;
    boolean isFirstStep = true;
    do {
      StringBuffer stepText = new StringBuffer();
      if (loopError instanceof CodedException) {
        CodedException codedException = (CodedException) loopError;
        stepText.append(codedException.getMessage());
        loopError = codedException.getCause();
      } else {
        stepText.append("An unexpected error occurred: ");
        stepText.append(loopError.getClass().getName());
        if (!TextUtils.isEmpty(loopError.getMessage())) {
          stepText.append(" - ");
          stepText.append(loopError.getMessage());
        }
        loopError = loopError.getCause();
      }

      if (isFirstStep) {
        isFirstStep = false;
      } else {
        txtError.append("\n\n");
      }
      txtError.append(stepText.toString());
    } while (loopError != null);
    return txtError.toString();
  }

  /**
   * Trace hook; does nothing.
   * 
   * 
   * @param src
   *          source
   * @param msg
   *          message
   */
  public static void trace(Object src, String msg) {
  }

}
