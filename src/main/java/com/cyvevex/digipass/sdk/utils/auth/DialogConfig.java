package com.cyvevex.digipass.sdk.utils.auth;

import android.content.Context;
import android.graphics.Color;

import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;

/**
 * User interface options to customize the look and feel of the authentication dialog.
 * Use a {@link DialogConfig.Builder} to create a new instance.
 */
public class DialogConfig {
	/**
	 * The config holds the builder itself and reads its fields on every call. Setters called on
	 * the builder after build() therefore still change this config.
	 */
	private final Builder options;

	/**
	 * Private, so instances come only from Builder.build.
	 */
	private DialogConfig(Builder builder) {
		options = builder;
	}

	/**
	 * Gets the dialog text color.
	 *
	 * @return The dialog text color.
	 */
	public int getTextColor(){
		return options.textColor;
	}

	/**
	 * Gets the dialog background color.
	 *
	 * @return The dialog background color.
	 */
	public int getBackgroundColor(){
		return options.backgroundColor;
	}

	/**
	 * Gets the dialog error color.
	 *
	 * @return The dialog error color.
	 */
	public int getErrorColor(){
		return options.errorColor;
	}

	/**
	 * Gets the dialog title.
	 *
	 * @return The dialog title.
	 */
	public String getTitle(){
		return options.title;
	}

	/**
	 * Gets the hint text.
	 *
	 * @return The dialog hint text.
	 */
	public String getHintText(){
		return options.hintText;
	}

	/**
	 * Gets the cancel text.
	 *
	 * @return The dialog cancel text.
	 */
	public String getCancelText(){
		return options.cancelText;
	}

	/**
	 * Gets the use password text.
	 *
	 * @return The dialog use password text.
	 */
	public String getUsePasswordText(){
		return options.usePasswordText;
	}

	/**
	 * Gets the boolean flag to display the "Use my Password" button in the dialog.
	 * Default value: {@code false}.
	 *
	 * @return True to display the button "Use my Password", false otherwise.
	 */
	public boolean isUsePasswordEnabled(){
		return options.usePasswordEnabled;
	}

	/**
	 * Gets the icon name. The provided icon must be in the drawable folder of your project.
	 *
	 * @return The icon name.
	 */
	public String getIconName(){
		return options.iconName;
	}

	/**
	 * Gets the boolean variable to show or not the icon in the dialog.
	 * Default value: {@code false}.
	 *
	 * @return True to display the icon, false otherwise.
	 */
	public boolean hasIcon(){
		return options.showIcon;
	}


	/**
	 * Builder for the {@link DialogConfig}.
	 * <p>
	 * It allows to set private fields in the {@link DialogConfig} instance before its construction.
	 * </p>
	 */
	public static class Builder {
		private final Context context;
		/**
		 * These defaults apply to any option left unset: black text on a white background, with
		 * errors in red.
		 */
		private int textColor = Color.BLACK;
		private int backgroundColor = Color.WHITE;
		private int errorColor = Color.RED;
		/**
		 * Default texts are decoded each time a Builder is constructed.
		 */
		private String title = StringUtils.decode("3DBA2D747718600C8750C0F005FE627483CA622987E897D5CBFD526115F4251992D6A29DDF9590E82FEC7D84E298321868F8CB533F");
		private String hintText = StringUtils.decode("2CA33C7D611338459142D1B913FF3760C2C5672284A3");
		private String cancelText = StringUtils.decode("2EB726766111");
		private String usePasswordText = StringUtils.decode("2B7B98076DE0FDAB");
		/**
		 * Both switches default to false, so the password button and the icon appear only when
		 * enabled.
		 */
		private boolean usePasswordEnabled = false;
		/**
		 * Read only when showIcon is true.
		 */
		private String iconName = null;
		private boolean showIcon = false;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Creates the final {@link DialogConfig} with all the defined options.
		 *
		 * @return The new DialogConfig instance.
		 */
		public DialogConfig build() {
			// Can be called repeatedly, and every result shares this builder's fields.
			return new DialogConfig(this);
		}


		/**
		 * Sets the dialog title.
		 *
		 * @param title The new title of the dialog.
		 * @return The current {@link Builder} instance with the updated title.
		 * @throws AuthException if the title is empty.
		 */
		public Builder setTitle(String title) throws AuthException {
			// The check comes before the assignment, so a rejected value leaves the previous title
			// in place.
			checkNotEmpty(title);

			this.title = title;
			return this;
		}

		/**
		 * Sets the dialog hint text.
		 *
		 * @param hintText The new hint text in the dialog.
		 * @return The current {@link Builder} instance with the updated hint text.
		 * @throws AuthException if the hint text is empty.
		 */
		public Builder setHintText(String hintText) throws AuthException {
			checkNotEmpty(hintText);

			this.hintText = hintText;
			return this;
		}

		/**
		 * Sets the dialog cancel text.
		 *
		 * @param cancelText The new cancel text in the dialog.
		 * @return The current {@link Builder} instance with the updated cancel text.
		 * @throws AuthException if the cancel text is empty.
		 */
		public Builder setCancelText(String cancelText) throws AuthException {
			checkNotEmpty(cancelText);

			this.cancelText = cancelText;
			return this;
		}

		/**
		 * Throws -5203 for any text StringUtils.isEmpty reports as empty. Title, hint and cancel
		 * texts all go through here.
		 */
		private static void checkNotEmpty(String text) throws AuthException {
			if (StringUtils.isEmpty(text)) {
				throw new AuthException(-5203);
			}
		}

	}

}
