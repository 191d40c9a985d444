package com.cyvevex.digipass.mobile.android.views.widgets;

import android.annotation.SuppressLint;
import android.os.Build;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.digipass.mobile.android.views.helpers.LayoutBuilder;
import com.cyvevex.digipass.mobile.android.views.theme.UiConstants;
import com.cyvevex.dp4mobile.common.core.dialogs.items.ExpiringItem;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Extended Frame layout showing a date picker and a time picker.
 * 
 */
public class DateTimePicker extends FrameLayout implements UiConstants {

	/** Date picker. */
	private static DatePicker datePicker;
	/** Time picker. */
	private static TimePicker timePicker;
	/**
	 * GMT Calendar useful only to get the current GMT time into milli second in
	 * method getTimeLong.
	 */
	private static Calendar gmtCalendar;
	/**
	 * Tmp calendar which keeps trace of the date that was configured prior to a
	 * layout changed like an orientation change.
	 */
	private static Calendar tmpCalendar;

	/**
	 * Constructor for DatePicker this allow to centralize the build and keep
	 * the variables accessible by this object.
	 */
	private DateTimePicker(DatePicker datePicker, TimePicker timePicker) {
		// The pickers go into static fields, so each new DateTimePicker replaces the pair that
		// getTimeLong and the getters read. The view is created on the current activity, which
		// must be set.
		super(DPMobileApplication.getCurrentActivity());

		DateTimePicker.datePicker = datePicker;
		DateTimePicker.timePicker = timePicker;
	}

	/**
	 * Returns the picked date and time in milliseconds, using the tmp calendar
	 * when set and a GMT calendar otherwise.
	 */
	@SuppressLint("NewApi")
	public long getTimeLong() {
		int hour;
		int minute;
		// A new GMT calendar is made on each call. Without tmpCalendar, the picked wall-clock time
		// is therefore read as GMT. Calendar.set with five fields leaves seconds and milliseconds
		// at their values for the current instant.
		gmtCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

		// getHour and getMinute exist only from API 23, and getCurrentHour and getCurrentMinute
		// are deprecated there, so both branches are kept.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			hour = timePicker.getCurrentHour();
			minute = timePicker.getCurrentMinute();
		} else {
			hour = timePicker.getHour();
			minute = timePicker.getMinute();
		}
		if (tmpCalendar != null) {
			// DatePicker months are 0-based like Calendar.MONTH, so the value passes through
			// unchanged.
			tmpCalendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), hour, minute);
			return tmpCalendar.getTimeInMillis();
		} else {
			// Get the specified date
			gmtCalendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), hour, minute);
			return gmtCalendar.getTimeInMillis();
		}
	}

	/**
	 * Create the datePicker
	 * 
	 * @param element
	 *            element providing the label and the initial time
	 * @param tmpCal
	 *            if not null, the tmp calendar is used to set the pickers
	 * @param tableLayout
	 *            layout receiving the label and the pickers
	 * @return DateTimePicker
	 */
	@SuppressLint("NewApi")
	public static DateTimePicker create(ExpiringItem element, Calendar tmpCal, LinearLayout tableLayout) {
		TextView textView = ViewFactory.createTextView(DPMobileApplication.getCurrentActivity(), element
				.getReference().getText(), element.getReference().getStyle(), null);
		textView.setPadding(0, LayoutBuilder.dpToPixels(8), 0, LayoutBuilder.dpToPixels(8));
		tableLayout.addView(textView);

		DatePicker datePicker = new DatePicker(DPMobileApplication.getCurrentActivity());
		TimePicker timePicker = new TimePicker(DPMobileApplication.getCurrentActivity());
		Calendar d;
		// Set the date
		// If tmpCal is not null it means that we changed the layout but we want
		// to conserve the value that the user choose
		if (tmpCal != null) {
			d = tmpCal;
		} else {
			// The initial value is the element timestamp read in GMT, matching getTimeLong's
			// fallback, so an untouched picker returns the same minute.
			d = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

			d.setTimeInMillis(element.getTimestamp());
		}

		datePicker.init(d.get(Calendar.YEAR), d.get(Calendar.MONTH), d.get(Calendar.DAY_OF_MONTH), null);

		datePicker.setPadding(ViewFactory.getMarginSmall().getLeft(), ViewFactory.getMarginSmall().getTop(),
				ViewFactory.getMarginSmall().getRight(), ViewFactory.getMarginSmall().getBottom());

		// Build the TimePicker
		timePicker.setIs24HourView(true);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			timePicker.setCurrentHour(d.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(d.get(Calendar.MINUTE));
		} else {
			timePicker.setHour(d.get(Calendar.HOUR_OF_DAY));
			timePicker.setMinute(d.get(Calendar.MINUTE));
		}

		timePicker.setPadding(ViewFactory.getMarginLarge().getLeft(), ViewFactory.getMarginLarge().getTop(),
				ViewFactory.getMarginLarge().getRight(), ViewFactory.getMarginLarge().getBottom());

		// Created only after both pickers are configured. The constructor publishes them to the
		// static fields.
		DateTimePicker dateTimePicker = new DateTimePicker(datePicker, timePicker);

		tableLayout.addView(datePicker);
		tableLayout.addView(timePicker);

		return dateTimePicker;
	}

	/**
	 * After this, getTimeLong falls back to a GMT calendar.
	 */
	public static void clearTmpCalendar() {
		tmpCalendar = null;
	}

	public static DatePicker getDatePicker() {
		return datePicker;
	}

	public static void setDatePicker(DatePicker datePicker) {
		DateTimePicker.datePicker = datePicker;
	}

	public static TimePicker getTimePicker() {
		return timePicker;
	}

	public static Calendar getTmpCalendar() {
		return tmpCalendar;
	}

	public static void setTmpCalendar(Calendar calendar) {
		tmpCalendar = calendar;
	}
}
