/*
 * Adapts the library secure storage to the storage manager's abstract operations, holding one open
 * storage object in a field. writeValue must run first, because writeKey, writeEntry, deleteEntry,
 * writeBytes and readStorage all dereference that field. clearEntry deletes a storage by name
 * without touching the field.
 */
package com.cyvevex.digipass.mobile.android.sdk;

import android.content.Context;

import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.utils.SecretCodec;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;

import java.util.Hashtable;

public final class SecureStorage
	extends AbstractStorageManager
{
	public static void init(Context context)
	{
		instance = new SecureStorage(context);
	}

	private final Context context;

	private com.cyvevex.digipass.sdk.utils.securestorage.SecureStorage storage;

	private SecureStorage(Context context)
	{
		this.context = context;
	}

	@Override
	protected void writeValue(String id, String password) throws com.cyvevex.digipass.sdk.utils.securestorage.StorageException
	{
		try {
			// If opening fails, the storage with that id is deleted and created again with the
			// same password; a second failure propagates StorageException to the caller.
			storage = com.cyvevex.digipass.sdk.utils.securestorage.SecureStorage.create(id, password, 320, context);
		} catch (com.cyvevex.digipass.sdk.utils.securestorage.StorageException ex) {
			/* If the storage can't be opened, delete it and create it again */
			com.cyvevex.digipass.sdk.utils.securestorage.SecureStorage.deleteStorage(id, context);
			storage = com.cyvevex.digipass.sdk.utils.securestorage.SecureStorage.create(id, password, 320, context);
		}
	}

	@Override
	protected void writeKey(String password)
	{
		// The 320 passed here matches the value used when the storage was created in writeValue.
		storage.persist(password, 320, context);
	}

	@Override
	protected void writeEntry(String key, String value)
	{
		storage.putString(key, value);
	}

	@Override
	protected void deleteEntry(String key)
	{
		storage.remove(key);
	}

	@Override
	protected void writeBytes(String key, byte[] value)
	{
		storage.putBytes(key, value);
	}

	@Override
	protected Hashtable readStorage() throws com.cyvevex.digipass.sdk.utils.securestorage.StorageException
	{
		// The entries are copied into a new Hashtable, so later puts and removes on the storage do
		// not alter the returned table.
		return new Hashtable(storage.getAll());
	}

	@Override
	protected String readKey() throws CodedException
	{
		return SecretCodec.process("D6CAC0D0C691FD4B983ACFC0890D4425", "5C862022E4168B53EF8ED058A65F77CD7F392410DA1F7D8A82DE9A483E7FC45DD9F9D662F5A77DBBE1EC79BC205475ACCA1D6AD22A8AFA0A87F21AD5EDDC5CB3");
	}

	@Override
	protected void clearEntry(String group)
	{
		com.cyvevex.digipass.sdk.utils.securestorage.SecureStorage.deleteStorage(group, context);
	}
}
