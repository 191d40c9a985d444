/*
 * Checks under Robolectric that the application named in the manifest is the one that runs. It
 * also checks that, once that application has started, every manager the jobs use returns an
 * instance from its static getInstance.
 */
package com.cyvevex.dp4mobile.common.managers;

import static org.junit.Assert.assertNotNull;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J01: the application from the manifest creates every manager the jobs call. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

    @Test
    public void onCreateSetsUpEveryManager() {
        // The cast throws ClassCastException if the runner built any other Application class. So
        // this line also proves that the manifest's application class is the one in use, and not
        // only that some application exists.
        assertNotNull((DPMobileApplication) RuntimeEnvironment.getApplication());
        assertNotNull(AbstractKeyManager.getInstance());
        assertNotNull(AbstractStorageManager.getInstance());
        assertNotNull(AbstractStorageMigrationManager.getInstance());
        assertNotNull(AbstractNetworkManager.getInstance());
        assertNotNull(AbstractDeviceIdentifierManager.getInstance());
        assertNotNull(FlowManager.getInstance());
        assertNotNull(AbstractGeolocationManager.getInstance());
        assertNotNull(PlatformManager.getInstance());
        assertNotNull(ConfigurationManager.getInstance());
        assertNotNull(AbstractBiometricManager.getInstance());
        assertNotNull(Notifier.getInstance());
    }
}
