package com.cyvevex.digipass.sdk.utils.securestorage;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Key/value store kept encrypted in the app's private files, one file per name.
 * <p>
 * File: salt (16 bytes) | IV (12 bytes) | AES-256-GCM of the entries, the key derived from the
 * password with PBKDF2-HMAC-SHA256 and the given iteration count. Entries: count (int), then per
 * entry its key (UTF), a type byte (0 text, 1 bytes) and the value (UTF, or length + bytes).
 * A wrong password fails GCM's tag check and is refused with {@link StorageException}. Changes stay
 * in memory until {@link #persist}, which may also change the password.
 * </p>
 */
public final class SecureStorage {

	private static final int SALT_LENGTH = 16;
	private static final int IV_LENGTH = 12;
	private static final byte TEXT = 0;
	private static final byte BYTES = 1;

	private final String name;
	private final Map<String, Object> entries;

	private SecureStorage(String name, Map<String, Object> entries) {
		this.name = name;
		this.entries = entries;
	}

	/** Opens the storage of that name with the password, or starts an empty one if there is none. */
	public static SecureStorage create(String name, String password, int iterations, Context context) {
		File file = fileOf(name, context);
		if (!file.exists()) {
			return new SecureStorage(name, new HashMap<String, Object>());
		}
		try {
			byte[] data = Files.readAllBytes(file.toPath());
			if (data.length < SALT_LENGTH + IV_LENGTH) {
				throw new StorageException("Storage " + name + " is damaged");
			}
			byte[] salt = new byte[SALT_LENGTH];
			System.arraycopy(data, 0, salt, 0, SALT_LENGTH);
			Cipher cipher = cipher(Cipher.DECRYPT_MODE, password, iterations, salt, data, SALT_LENGTH);
			byte[] plain = cipher.doFinal(data, SALT_LENGTH + IV_LENGTH, data.length - SALT_LENGTH - IV_LENGTH);
			return new SecureStorage(name, read(plain));
		} catch (IOException | GeneralSecurityException e) {
			throw new StorageException("Storage " + name + " cannot be opened", e);
		}
	}

	/** Deletes the storage of that name; nothing happens if there is none. */
	public static void deleteStorage(String name, Context context) {
		File file = fileOf(name, context);
		if (file.exists() && !file.delete()) {
			throw new StorageException("Storage " + name + " cannot be deleted");
		}
	}

	/** Writes the entries, encrypted under the password. */
	public void persist(String password, int iterations, Context context) {
		try {
			byte[] salt = new byte[SALT_LENGTH];
			byte[] iv = new byte[IV_LENGTH];
			SecureRandom random = new SecureRandom();
			random.nextBytes(salt);
			random.nextBytes(iv);
			Cipher cipher = cipher(Cipher.ENCRYPT_MODE, password, iterations, salt, iv, 0);
			byte[] sealed = cipher.doFinal(write(entries));
			try (FileOutputStream out = new FileOutputStream(fileOf(name, context))) {
				out.write(salt);
				out.write(iv);
				out.write(sealed);
			}
		} catch (IOException | GeneralSecurityException e) {
			throw new StorageException("Storage " + name + " cannot be written", e);
		}
	}

	public void putString(String key, String value) {
		entries.put(checkKey(key), value == null ? "" : value);
	}

	public void putBytes(String key, byte[] value) {
		entries.put(checkKey(key), value == null ? new byte[0] : value.clone());
	}

	/** The text stored under the key, or null when there is none. */
	public String getString(String key) {
		Object value = entries.get(key);
		if (value != null && !(value instanceof String)) {
			throw new StorageException("Entry " + key + " is not a text");
		}
		return (String) value;
	}

	/** A copy of all entries: texts as String, bytes as byte[]. */
	public Map<String, Object> getAll() {
		return new HashMap<String, Object>(entries);
	}

	public void remove(String key) {
		entries.remove(key);
	}

	private static String checkKey(String key) {
		if (key == null) {
			throw new StorageException("Entry key is null");
		}
		return key;
	}

	private static File fileOf(String name, Context context) {
		if (name == null || name.length() == 0 || context == null) {
			throw new StorageException("Storage name or context missing");
		}
		return new File(context.getFilesDir(), "securestorage_" + name);
	}

	private static Cipher cipher(int mode, String password, int iterations, byte[] salt, byte[] iv, int ivOffset)
			throws GeneralSecurityException {
		if (password == null || iterations < 1) {
			throw new StorageException("Storage password or iteration count missing");
		}
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		spec.clearPassword();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv, ivOffset, IV_LENGTH));
		return cipher;
	}

	private static byte[] write(Map<String, Object> entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(entries.size());
		for (Map.Entry<String, Object> e : entries.entrySet()) {
			out.writeUTF(e.getKey());
			if (e.getValue() instanceof byte[]) {
				byte[] value = (byte[]) e.getValue();
				out.writeByte(BYTES);
				out.writeInt(value.length);
				out.write(value);
			} else {
				out.writeByte(TEXT);
				out.writeUTF((String) e.getValue());
			}
		}
		out.flush();
		return bytes.toByteArray();
	}

	private static Map<String, Object> read(byte[] plain) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
		Map<String, Object> entries = new HashMap<String, Object>();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			String key = in.readUTF();
			if (in.readByte() == BYTES) {
				byte[] value = new byte[in.readInt()];
				in.readFully(value);
				entries.put(key, value);
			} else {
				entries.put(key, in.readUTF());
			}
		}
		return entries;
	}
}
