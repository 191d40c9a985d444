/*
 * Checks the app's stored state in two ways. The first test fills the InstanceStore held by
 * AbstractStorageManager, saves, clears fields in memory and reloads, so each assertion can only
 * pass if the value came back from storage. The second runs
 * AbstractStorageMigrationManager.migrate over a legacy record built from an engine fixture and
 * checks the store versions and the migrated instance.
 */
package com.cyvevex.dp4mobile.common.core.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.digipass.sdk.model.DeviceStore;
import com.cyvevex.digipass.sdk.obfuscated.DigipassDevice;
import com.cyvevex.digipass.sdk.obfuscated.EngineFixtures;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageMigrationManager;
import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The stored state of the app (J04 and every job that reads an instance): instances saved by
 * AbstractStorageManager through the app's SecureStorage come back after a reload, and a record
 * of the oldest format is migrated into the store.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	@Test
	public void instancesAndTheDefaultInstanceSurviveAReload() throws Exception {
		// As the app starts: its profile and its current activity make the store's key; it opens its
		// store by loading it first (FlowManager's start); a save needs it open.
		ConfigurationManager.getInstance().loadConfigs();
		DPMobileApplication.setCurrentActivity(Robolectric.buildActivity(Activity.class).get());
		AbstractStorageManager storage = AbstractStorageManager.getInstance();
		storage.loadStorage();
		// The same InstanceStore object is read after each reload, so loadStorage refills this
		// store in place rather than handing out a new one.
		InstanceStore state = storage.getState();
		ActivationState instance = new ActivationState();
		instance.setName("0123456789");
		instance.setStaticVector(new byte[] { 1, 2, 3 });
		instance.setDynamicVector(new byte[] { 4, 5 });
		instance.setUserId("alice");
		instance.setRegistrationId("reg-1");
		instance.setTds("ALWAYS");
		instance.setBiometricUsed(true);
		instance.setPasswordFormat(2);
		state.addInstance(instance);
		// An orphan (no name) is not kept.
		state.addInstance(new ActivationState());
		// The default instance is kept as the post-activation instance; after the reload it is
		// read through getPostActivationInstance and still reports isDefaultInstance.
		ActivationState plus = storage.getDefaultInstance();
		plus.setStaticVector(new byte[] { 9 });
		plus.setDynamicVector(new byte[] { 8 });
		plus.setPostActivated(true);
		state.setLanguage("en");
		state.setEulaAccepted(true);
		state.setTimestamp(42, false);
		// Two timestamp slots are selected by the flag, and a negative value is stored as given.
		state.setTimestamp(-7, true);
		storage.saveStorage();

		// Clearing these in memory means anything seen after loadStorage must have come from the
		// save.
		state.getInstances().clear();
		state.setPostActivationInstance(null);
		state.setLanguage(null);
		storage.loadStorage();

		// One instance remains: the orphan without a name was not kept.
		assertEquals(1, state.getInstances().size());
		ActivationState read = state.getInstances().get(0);
		assertEquals("0123456789", read.getName());
		assertArrayEquals(new byte[] { 1, 2, 3 }, read.getStaticVector());
		assertArrayEquals(new byte[] { 4, 5 }, read.getDynamicVector());
		assertEquals("alice", read.getUserId());
		assertEquals("reg-1", read.getRegistrationId());
		assertEquals("ALWAYS", read.getTds());
		assertTrue(read.isBiometricUsed());
		assertEquals(2, read.getPasswordFormat());
		// A stored 0 fingerprint version reads back as 3.
		assertEquals(3, read.getFingerprintVersion());
		assertArrayEquals(new byte[] { 9 }, state.getPostActivationInstance().getStaticVector());
		assertTrue(state.getPostActivationInstance().isDefaultInstance());
		assertEquals("en", state.getLanguage());
		assertTrue(state.isEulaAccepted());
		assertEquals(42, state.getTimestamp(false));
		assertEquals(-7, state.getTimestamp(true));

		// A field cleared since the last save keeps no older value.
		read.setUserId(null);
		storage.saveStorage();
		storage.loadStorage();
		assertNull(state.getInstances().get(0).getUserId());
	}

	@Test
	public void aLegacyRecordMigratesIntoTheStore() throws Exception {
		DigipassDevice device = EngineFixtures.device(8, false, true, false);
		// Status is set before the vectors are saved, so the saved dynamic vector carries it.
		device.state.status = 1;
		final LegacyRecord record = new LegacyRecord();
		record.setStaticVector(EngineFixtures.saveStatic(device));
		record.setDynamicVector(DeviceStore.save(device));
		record.setTimestamp(120L);
		record.setUserId("bob");
		record.setRegistrationId("reg-2");
		record.setLanguage("fr");
		record.setTds("NEVER");
		// The record is handed over from memory and the clearing hooks do nothing, so migrate runs
		// without any real legacy store.
		AbstractStorageMigrationManager legacy = new AbstractStorageMigrationManager() {
			protected LegacyRecord readLegacyRecord() { return record; }
			public void clearLegacyStore() { }
			protected String readLegacyPayload() { return null; }
			public void removeLegacyStore() { }
			protected int getSalt() { return 0; }
		};
		InstanceStore store = new InstanceStore();
		legacy.migrate(store);

		assertEquals(5, store.getVersion());
		assertEquals(1, store.getCryptoVersion());
		// The record's timestamp lands in the slot read with false, and no IVR value is created.
		assertEquals(120, store.getTimestamp(false));
		assertEquals("fr", store.getLanguage());
		assertNull(store.getIvr());
		assertEquals(1, store.getInstances().size());
		ActivationState migrated = store.getInstances().get(0);
		// The record has no name, so the instance's name comes from the fixture's serial inside
		// the saved vectors.
		assertEquals(EngineFixtures.SERIAL, migrated.getName());
		assertEquals("bob", migrated.getUserId());
		assertEquals("reg-2", migrated.getRegistrationId());
		assertEquals("NEVER", migrated.getTds());
		assertTrue(migrated.isPostActivated());
	}
}
