/*
 * Runs the device identifier and geolocation managers under Robolectric with the English profile
 * active. setUp loads the profile, clears the context data and makes a started activity current
 * before DeviceInfoProvider.init runs. The tests then write ANDROID_ID into that activity's
 * content resolver. The geolocation test drives HeldLocation, whose acquireLocation blocks on a
 * latch. This lets the test see the waiting status before it releases the answer and polls for the
 * status to change.
 */
package com.cyvevex.dp4mobile.common.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.provider.Settings;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.digipass.mobile.android.sdk.DefaultProfileSettings;
import com.cyvevex.digipass.mobile.android.sdk.DeviceInfoProvider;
import com.cyvevex.digipass.sdk.utils.location.LocationException;
import com.cyvevex.dp4mobile.common.config2.LocationSample;
import com.cyvevex.dp4mobile.common.config2.Options;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The device identifier and the geolocation status of the security check. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceManagersTest {

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        ProfileFixture.loadEnglish();
        // Cleared so that the null checks on GEOLOCATION_STATUS_ACQUIRED start from no entry.
        ContextDataManager.clearAllContexts();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DPMobileApplication.setCurrentActivity(activity);
        DeviceInfoProvider.init();
    }

    @Test
    public void identifierIsStableForTheDeviceAndFollowsItsIdentity() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-one");
        // ANDROID_ID is written before the settings are initialised and the identifier is read.
        DefaultProfileSettings.init();
        String identifier = AbstractDeviceIdentifierManager.getInstance().getIdentifier();
        // For this ANDROID_ID the identifier must be exactly 12 characters long.
        assertEquals(12, identifier.length());
        // A new start computes the same identifier.
        DefaultProfileSettings.init();
        AbstractDeviceIdentifierManager.getInstance().generateIdentifier();
        assertEquals(identifier, AbstractDeviceIdentifierManager.getInstance().getIdentifier());

        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-two");
        // Only ANDROID_ID changes, and DefaultProfileSettings.init is not run again, yet the test
        // expects generateIdentifier to give a different identifier.
        AbstractDeviceIdentifierManager.getInstance().generateIdentifier();
        assertNotEquals(identifier, AbstractDeviceIdentifierManager.getInstance().getIdentifier());
    }

    /** A location source that answers when the test lets it, or fails. */
    private static class HeldLocation extends AbstractGeolocationManager {
        /**
         * A single count; counting it down lets the blocked acquireLocation go on.
         */
        final CountDownLatch release = new CountDownLatch(1);
        final boolean fail;
        /**
         * These are volatile because acquireLocation runs on another thread from the test that
         * reads them. The refresh returns while acquireLocation is still waiting.
         */
        volatile int timeout;
        volatile int minimum;

        HeldLocation(boolean fail) {
            this.fail = fail;
        }

        @Override
        protected boolean isEnabled() {
            return true;
        }

        @Override
        protected boolean acquireLocation(int timeout, int minimum, List<LocationSample> locations) throws LocationException {
            this.timeout = timeout;
            this.minimum = minimum;
            try {
                // Waits at most 5 seconds; if never released, it carries on as though released.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupt is reported as a location failure, the same way as a missing fix.
                throw new LocationException("interrupted");
            }
            if (fail)
                throw new LocationException("no fix");
            return true;
        }
    }

    /**
     * Polls every 20 ms up to 100 times, about 2 seconds at most, and returns as soon as the
     * status leaves STATUS_WAITING. It never fails on its own; the asserts after it do.
     */
    private static void awaitStatusChange(AbstractGeolocationManager geo) throws InterruptedException {
        for (int i = 0; i < 100 && geo.getStatus() == AbstractGeolocationManager.STATUS_WAITING; i++)
            Thread.sleep(20);
    }

    @Test
    public void geolocationStatusMovesFromWaitingToKnownOrFailed() throws Exception {
        // These are the active profile's options that refreshLocation reads, so setting them here
        // changes what the next refresh does.
        Options options = ConfigurationManager.getActiveConfig().getAppSettings().getGeolocation();
        // Not configured: known at once, not found.
        HeldLocation geo = new HeldLocation(false);
        geo.refreshLocation();
        assertEquals(AbstractGeolocationManager.STATUS_KNOWN, geo.getStatus());
        assertFalse(geo.isLocationFound());

        options.setEnabled(true);
        // A timeout of 3000 ms reaches acquireLocation as 3, so it is passed on in seconds (3000 /
        // 1000). The retry limit of 50 arrives unchanged as the minimum.
        options.setTimeoutMillis(3000);
        options.setRetryLimit(50);
        geo.refreshLocation();
        // acquireLocation is still blocked on the latch, so the status is WAITING and no acquired
        // context has been written yet.
        assertEquals(AbstractGeolocationManager.STATUS_WAITING, geo.getStatus());
        assertNull(ContextDataManager.getContext(ContextDataManager.Type.GEOLOCATION_STATUS_ACQUIRED));
        geo.release.countDown();
        awaitStatusChange(geo);
        assertEquals(AbstractGeolocationManager.STATUS_KNOWN, geo.getStatus());
        assertTrue(geo.isLocationFound());
        assertEquals(3, geo.timeout);
        assertEquals(50, geo.minimum);
        // The acquired context appears only after a successful fix.
        assertNotNull(ContextDataManager.getContext(ContextDataManager.Type.GEOLOCATION_STATUS_ACQUIRED));

        // No fix: failed, and the next security check tries again.
        ContextDataManager.clearAllContexts();
        // A fresh instance that throws once released. The options set above stay enabled, so this
        // refresh also goes through acquireLocation.
        HeldLocation failing = new HeldLocation(true);
        failing.refreshLocation();
        failing.release.countDown();
        awaitStatusChange(failing);
        assertEquals(AbstractGeolocationManager.STATUS_FAILED, failing.getStatus());
        assertFalse(failing.isLocationFound());
        // The contexts were cleared just above, so this null check sees only the failing
        // instance's effect.
        assertNull(ContextDataManager.getContext(ContextDataManager.Type.GEOLOCATION_STATUS_ACQUIRED));
    }
}
