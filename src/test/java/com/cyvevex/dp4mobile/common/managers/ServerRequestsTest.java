/*
 * Starts a StandInServer before each test and stops it after, then opens the configuration and
 * storage in the app's order. One test sends the update prompt's message template through
 * AbstractNetworkManager and reads the answer table. The other stops the server, forbids skipping
 * the check and runs UpdateCheckTask. It uses a proxy listener that queues each ErrorState passed
 * to onResponse.
 */
package com.cyvevex.dp4mobile.common.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.dp4mobile.common.c.a.settings.AppSettings;
import com.cyvevex.dp4mobile.common.core.dialogs.items.ErrorState;
import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.listeners.OperationListener;
import com.cyvevex.dp4mobile.common.managers.task.UpdateCheckTask;
import com.cyvevex.stubs.server.StandInServer;
import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's network layer against the stand-in server: the update check. */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestsTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        DPMobileApplication.setCurrentActivity(Robolectric.buildActivity(Activity.class).get());
        // The app's order (FlowManager.checkSecurityState): the storage key needs the active config, and
        // loadStorage swallows its error while there is none, leaving the storage unopened (-100 at the next save).
        ConfigurationManager.getInstance().loadConfigs();
        AbstractStorageManager.getInstance().loadStorage();
        // The configurations are assigned only after the storage has been loaded with the active
        // config in place.
        ConfigurationManager.getInstance().assignConfigs();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void updateCheckAnswersForTheAppVersion() throws CodedException {
        AppSettings settings = ConfigurationManager.getActiveConfig().getAppSettings();
        // The request is given a copy, not the template held in the settings.
        MessageTemplate template = settings.getUpdatePrompt().getUpdateMessages().copy();
        Hashtable<String, Object> answer = AbstractNetworkManager.getInstance().sendRequest(template, settings.getUpdatePrompt());
        // The answer maps field names to values, and UPDATE_APPLICATION is "no" for the version
        // this app sends.
        assertEquals("no", answer.get("UPDATE_APPLICATION"));
    }

    @Test
    public void anUnreachableUpdateServerStopsTheStartWhenTheCheckMayNotBeSkipped() throws Exception {
        server.stop();
        ConfigurationManager.getActiveConfig().getAppSettings().getUpdatePrompt().setSkipAllowed(false);
        LinkedBlockingQueue<ErrorState> shown = new LinkedBlockingQueue<>();
        // A dynamic proxy implements every OperationListener method. onResponse calls are
        // recorded, methods returning int get 0, and all others get null.
        OperationListener screen = (OperationListener) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {OperationListener.class}, (p, m, args) -> {
                    if (m.getName().equals("onResponse")) {
                        shown.add((ErrorState) args[0]);
                    }
                    return m.getReturnType() == int.class ? 0 : null;
                });
        // The task is given its class name and two empty strings. Its results arrive through the
        // listener, so the test waits on the queue.
        new UpdateCheckTask(screen).execute(UpdateCheckTask.class.getName(), "", "");
        // take blocks with no time limit until the first ErrorState arrives.
        shown.take(); // the wait message
        // poll waits up to 10 seconds and gives null if no second state comes, which the assert
        // below counts as a failure.
        ErrorState popup = shown.poll(10, TimeUnit.SECONDS);
        // Because skipping was turned off above, the unreachable server must give a fatal state
        // whose detail is CheckUpdateUnreachable.
        assertTrue(popup != null && popup.isFatal() && "CheckUpdateUnreachable".equals(popup.getDetail()));
    }
}
