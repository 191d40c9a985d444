package com.cyvevex.dp4mobile.common.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.digipass.mobile.android.sdk.ActivityController;
import com.cyvevex.digipass.mobile.android.sdk.SecureStorage;
import com.cyvevex.dp4mobile.common.config.ActionConfig;
import com.cyvevex.dp4mobile.common.core.storage.ActivationState;
import com.cyvevex.dp4mobile.common.dialogs.AuthPolicy;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.managers.activation.StandardActivationHelper;
import com.cyvevex.dp4mobile.common.model.config.ActivationProfile;
import com.cyvevex.dp4mobile.common.model.config.activation.ExtraActivationData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * AuthPolicy's rules the jobs branch on, over the shipped English profile: which actions the main
 * screen lists without a camera, when another instance may be added, when a user id is required.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuthPolicyTest {

    private ActivationProfile profile;

    @Before
    public void setUp() throws CodedException {
        profile = ProfileFixture.loadEnglish();
        SecureStorage.init(RuntimeEnvironment.getApplication());
        ActivityController.init();
        DPMobileApplication.setCurrentActivity(Robolectric.buildActivity(Activity.class).get());
    }

    private static void setCamera(boolean present) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, present);
    }

    private ActionConfig action(String name) {
        for (Object item : profile.getApplicationList().getItems()) {
            if (item instanceof ActionConfig && name.equals(((ActionConfig) item).getName())) {
                return (ActionConfig) item;
            }
        }
        throw new AssertionError(name);
    }

    /** J12/J13: an action whose data field is scanned (value 1) is listed only with a camera. */
    @Test
    public void scannedActionNeedsACamera() {
        ActionConfig otp = action("OTP");
        ActionConfig challenge = action("CR");
        challenge.getDataFields()[0].setValue(1);

        setCamera(false);
        assertTrue(AuthPolicy.isActionValid(otp));
        assertFalse(AuthPolicy.isActionValid(challenge));

        setCamera(true);
        assertTrue(AuthPolicy.isActionValid(challenge));
    }

    /** J06-J08 "add", J20: another instance is offered next to an activated one where several are allowed. */
    @Test
    public void anotherInstanceOnlyNextToAnActivatedOneWhereSeveralAreAllowed() {
        assertFalse(AuthPolicy.canAddInstance());

        AbstractStorageManager.getInstance().getState().addInstance(new ActivationState());
        assertTrue(AuthPolicy.canAddInstance());

        profile.getDeviceSettings().setMultipleInstancesAllowed(false);
        assertFalse(AuthPolicy.canAddInstance());
    }

    /** J06: an empty user id is refused only where the activation definition asks for one. */
    @Test
    public void emptyUserIdRefusedOnlyWhereRequired() throws CodedException {
        ExtraActivationData activation = profile.getActivationDefinition().getSections().get(0).getExtraData();
        StandardActivationHelper.validateUserIdentifier(activation, "");

        profile.getActivationDefinition().setUserIdentifierEnabled(true);
        try {
            StandardActivationHelper.validateUserIdentifier(activation, "");
            fail();
        } catch (CodedException e) {
            assertEquals("UserIdentifierEmpty", e.getCode());
        }
    }
}
