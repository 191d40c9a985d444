/*
 * Reads two files in the app's private file area for the storage migration manager. "ds" holds an
 * encrypted record with '|'-separated fields, and "dms" is returned as raw text; separate methods
 * delete each file. readLegacyRecord picks a decryption path from the file's prefix and records
 * the detected legacy version in the storage manager's state. It then builds a LegacyRecord whose
 * first two fields are further transformed with the record's salt.
 */
package com.cyvevex.digipass.mobile.android.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.cyvevex.digipass.sdk.utils.utilities.CryptoResult;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.managers.AbstractKeyManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageMigrationManager;
import com.cyvevex.dp4mobile.common.core.storage.LegacyRecord;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class SessionFileStore
	extends AbstractStorageMigrationManager
{
	public static void init(Context context)
	{
		instance = new SessionFileStore(context);
	}

	private SessionFileStore(Context context)
	{
		this.context = context;
	}

	@Override
	protected int getSalt()
	{
		return 320;
	}

	/**
	 * Deletes the legacy "ds" file.
	 */
	@Override
	public void clearLegacyStore()
	{
		context.deleteFile("ds");
	}

	/**
	 * Reads and decrypts the legacy "ds" file.
	 * 
	 * @return the decoded record, or null if the file doesn't exist
	 */
	@Override
	protected LegacyRecord readLegacyRecord() throws CodedException, IOException
	{
		LegacyRecord state = null;
		if (fileExists("ds")) {
			String payload = readFile("ds");
			byte[] secret;
			// A "VERSION_001" prefix marks version 1: the prefix is stripped, and the rest is
			// hex-decoded and decrypted with decryptData mode 3. Any other content is treated as
			// version 0, fully hex-decoded and passed to executeCryptoCommand mode 2.
			if (payload.startsWith("VERSION_001")) {
				AbstractStorageManager.getInstance().getState().setLegacyVersion(1);
				byte[] encrypted = StringUtils.hexToBytes(payload.substring("VERSION_001".length()));
				CryptoResult crypt = StringUtils.decrypt(StringUtils.hexToBytes("656CA61562696D2B3B637BE3F87B1FE5"), StringUtils.hexToBytes("E55F059C254E0DC9393EF24B53C7BEBACA48C55B38C0E24F626887C1CDD0BF420A0B1EBA451486411F4CDB58690733DB7653E6917C00298DC729"));
				String pwd = "";
				// If unwrapping the built-in password fails, an empty password is used instead of
				// raising an error.
				if (crypt.getReturnCode() == 0) {
					pwd = new String(crypt.getOutput());
				}
				secret = AbstractKeyManager.getInstance().decryptData(encrypted, pwd, (byte) 3);
			} else {
				AbstractStorageManager.getInstance().getState().setLegacyVersion(0);
				byte[] encrypted = StringUtils.hexToBytes(payload);
				CryptoResult crypt = StringUtils.decrypt(StringUtils.hexToBytes("EECE5F55D557F69D7626DD17E9FD35D2"), StringUtils.hexToBytes("7102BD74DBB290A328F5D309EB13F3CD5D93C368EAEF89916006E7A58DBCE3B4A0467F9883A6CA79E10EA2916D882EA2862A5B1229"));
				String pwd = "";
				if (crypt.getReturnCode() == 0) {
					pwd = new String(crypt.getOutput());
				}
				secret = AbstractKeyManager.getInstance().executeCryptoCommand(encrypted, pwd, (byte) 2, true);
			}
			// The decrypted record is a list of fields separated by '|'
			String[] fields = new String(secret).split("\\|");
			state = new LegacyRecord();
			int salt = 0;
			// The salt field is optional: with fewer than 14 fields the salt is 0, and with 14 or
			// more, field 13 must parse as an int or NumberFormatException is thrown.
			if (fields.length >= 14) {
				salt = Integer.parseInt(fields[13]);
			}
			state.setSalt(salt);
			state.setStaticVector(decodeField(fields, 0, state.getSalt()));
			state.setDynamicVector(decodeField(fields, 1, state.getSalt()));
			// Fields 0 to 7 are read by index, so a record with fewer than eight fields after
			// split, which drops trailing empty strings, throws ArrayIndexOutOfBoundsException.
			state.setTimestamp(Long.valueOf(fields[2]).longValue());
			state.setUserId(fields[3]);
			state.setRegistrationId(fields[4]);
			state.setLanguage(fields[5]);
			state.setFlag(Boolean.valueOf(fields[6]).booleanValue());
			state.setTds(fields[7]);
		}
		return state;
	}

	private byte[] decodeField(String[] fields, int index, int salt) throws CodedException
	{
		byte[] result = null;
		// An empty field yields null instead of bytes; a non-empty field is hex-decoded and passed
		// through transformBytes with the salt.
		if (!TextUtils.isEmpty(fields[index])) {
			String encoded = fields[index];
			result = transformBytes(StringUtils.hexToBytes(encoded), salt, true);
		}
		return result;
	}

	/**
	 * Reads the legacy "dms" file.
	 * 
	 * @return the file content, or null if the file doesn't exist
	 * @throws IOException
	 */
	@Override
	protected String readLegacyPayload() throws IOException
	{
		if (fileExists("dms")) {
			return readFile("dms");
		} else {
			return null;
		}
	}

	/**
	 * Deletes the legacy "dms" file.
	 */
	@Override
	public void removeLegacyStore()
	{
		context.deleteFile("dms");
	}

	private boolean fileExists(String name)
	{
		// Existence is checked by exact name match over fileList, without opening the file.
		String[] files = this.context.fileList();
		for (String file : files) {
			if (file.equals(name)) {
				return true;
			}
		}
		return false;
	}

	private String readFile(String name) throws IOException
	{
		FileInputStream in = null;
		String payload = null;
		try {
			in = this.context.openFileInput(name);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read = -1;
			// Reads in 1024-byte chunks until end of stream, then decodes the bytes with the
			// platform default charset.
			while ((read = in.read(buffer)) != -1) {
				bos.write(buffer, 0, read);
			}
			payload = new String(bos.toByteArray());
		} finally {
			if (in != null) {
				in.close();
			}
		}

		return payload;
	}

	private final Context context;
}
