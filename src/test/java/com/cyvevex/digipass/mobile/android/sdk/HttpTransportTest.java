/*
 * Runs AbstractNetworkManager against an in-process HTTP server on a free local port; its one
 * handler records each request's raw query and body and answers with the status and reply the test
 * has set. Tests cover placeholder filling, reading form and XML replies into the app's fixed key
 * names, the app's error codes, and the server time shift.
 */
package com.cyvevex.digipass.mobile.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.dp4mobile.common.c.a.responses.ResponseKeys;
import com.cyvevex.dp4mobile.common.c.a.settings.AppSettings;
import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.dp4mobile.common.utils.TextUtils2;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** HttpTransport and AbstractNetworkManager against a local HTTP server on a free port. */
@RunWith(RobolectricTestRunner.class)
public class HttpTransportTest {

    private HttpServer server;
    private String base;
    private AppSettings settings;
    /**
     * Read by the server's handler on its own thread; each test sets them before its request, and
     * the defaults answer 200 with no body.
     */
    private int status = 200;
    private String reply = "";
    private String seenQuery;
    private String seenBody;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seenQuery = exchange.getRequestURI().getRawQuery();
            seenBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            // For HttpServer a length of -1 means no body, while 0 would mean a chunked one, so an
            // empty reply is sent as -1.
            exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/req";
        DPMobileApplication.setCurrentActivity(Robolectric.buildActivity(Activity.class).get());
        AbstractStorageManager.getInstance().loadStorage();
        ConfigurationManager.getInstance().loadConfigs();
        ConfigurationManager.getInstance().assignConfigs();
        settings = ConfigurationManager.getActiveConfig().getAppSettings();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private MessageTemplate template(String url, String body) {
        MessageTemplate t = new MessageTemplate();
        t.setUrl(url);
        t.setBody(body);
        return t;
    }

    @Test
    public void placeholdersAreFilledInTheCopyAndTheTemplateStays() throws CodedException {
        MessageTemplate template = template(base + "?v=%_Version_%&sn=%_SerialNumber_%",
                "otp=%_OTP_%&ch=%_Challenge_%&pf=%_PlatformName_%");
        MessageTemplate copy = template.copy();
        // Only the copy gets the OTP; sendRequest fills the remaining placeholders, and the
        // challenge, which has no value here, becomes empty.
        TextUtils2.replaceInValues(copy, "%_OTP_%", "12 34&x");
        AbstractNetworkManager.getInstance().sendRequest(copy, settings);

        String serial = AbstractStorageManager.getActiveDevice() == null ? "" : AbstractStorageManager.getActiveDevice().getName();
        assertEquals("v=" + FlowManager.getInstance().getVersion() + "&sn=" + serial, seenQuery);
        // The body is form-encoded: the space becomes '+' and '&' becomes %26, so the OTP cannot
        // break the body's fields; the query's values are compared unencoded.
        assertEquals("otp=12+34%26x&ch=&pf=" + TextUtils2.urlEncode(FlowManager.getInstance().getPlatformName()), seenBody);
        // The template itself still holds its placeholders, so copy must not share what the
        // replacement changes.
        assertEquals(base + "?v=%_Version_%&sn=%_SerialNumber_%", template.getUrl());
        assertEquals("otp=%_OTP_%&ch=%_Challenge_%&pf=%_PlatformName_%", template.getBody());
    }

    @Test
    public void formAndXmlResponsesGiveTheValuesTheTasksRead() throws CodedException {
        ResponseKeys keys = ConfigurationManager.getActiveConfig().getResponseState().getKeys();
        // Traced: the wrapper tags and the entry without '=' are ignored, " 0 " is trimmed to "0",
        // and the CR LF inside the message is dropped, giving "all fine".
        reply = "<html>" + keys.getReturnCodeKey() + " = 0 ;" + keys.getMessageKey() + "=all\r\n fine;"
                + keys.getXfadKey() + "=AB12;broken</html>";
        Hashtable<String, Object> form = AbstractNetworkManager.getInstance().sendRequest(template(base, null), settings);
        assertEquals("0", form.get("RETCODE"));
        assertEquals("all fine", form.get("MESSAGE"));
        assertEquals("AB12", form.get("XFAD"));

        reply = "<?xml version=\"1.0\"?><DP4Mobile retCode=\"0\" message=\"hi\" updateApplication=\"yes\"/>";
        // Both XML shapes, values as root attributes and values as child elements, map to the same
        // fixed names (nonces to NONCE).
        Hashtable<String, Object> attrs = AbstractNetworkManager.getInstance().sendRequest(template(base, "a=1"), settings);
        assertEquals("0", attrs.get("RETCODE"));
        assertEquals("hi", attrs.get("MESSAGE"));
        assertEquals("yes", attrs.get("UPDATE_APPLICATION"));

        reply = "<?xml version=\"1.0\"?><activation><code>0</code><xfad>F00D</xfad><nonces>N1</nonces></activation>";
        Hashtable<String, Object> elems = AbstractNetworkManager.getInstance().sendRequest(template(base, "a=1"), settings);
        assertEquals("0", elems.get("RETCODE"));
        assertEquals("F00D", elems.get("XFAD"));
        assertEquals("N1", elems.get("NONCE"));
    }

    @Test
    public void refusedCodeErrorStatusAndUnreachableHostGiveTheAppsCodes() throws Exception {
        reply = "<?xml version=\"1.0\"?><activation><code>17</code></activation>";
        // A reply that parses but carries the nonzero code 17 is refused as a validation error.
        assertCode("InternalValidationError", template(base, "a=1"));

        status = 500;
        reply = "failure";
        assertCode("HttpError", template(base, "a=1"));

        int closedPort;
        // The socket binds a free port and is closed on leaving the block, so nothing listens
        // there and the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertCode("NetworkNotReachable", template("http://127.0.0.1:" + closedPort + "/req", null));
    }

    private void assertCode(String code, MessageTemplate t) {
        try {
            AbstractNetworkManager.getInstance().sendRequest(t, settings);
            fail("expected " + code);
        } catch (CodedException e) {
            assertEquals(code, e.getCode());
        }
    }

    @Test
    public void serverTimeArrivesAsTheTimeShiftAndABadOneIsRefused() throws CodedException {
        // Reset first so the shift measured is only the one this reply causes.
        FlowManager.getInstance().setTimeShift(0);
        String key = ConfigurationManager.getActiveConfig().getResponseState().getKeys().getServerTimeKey();
        // Server time is in seconds, one hour ahead of the local clock; the check allows 2 seconds
        // for the clock moving during the request.
        reply = key + "=" + (System.currentTimeMillis() / 1000L + 3600) + ";";
        AbstractNetworkManager.getInstance().sendRequest(template(base, null), settings);
        assertTrue(Math.abs(FlowManager.getInstance().getTimeShift() - 3600) <= 2);

        // A value that is not a number fails as CouldNotInitializeServerTime.
        reply = key + "=soon;";
        assertCode("CouldNotInitializeServerTime", template(base, null));
    }
}
