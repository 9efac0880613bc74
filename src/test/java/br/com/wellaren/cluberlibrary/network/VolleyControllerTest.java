/*
 * Drives VolleyController end to end against a local MockWebServer under Robolectric, checking
 * what each request form puts on the wire and what reaches the callbacks. Each test enqueues
 * canned responses and fires requests through the controller. It then pumps the main looper with
 * idleUntil until an Answer or Future holds a result, and only then reads the recorded requests.
 * Encrypted responses are built with CryptoSecurity and sent values are decrypted with it, so both
 * directions use the same key. setUp and tearDown bracket each test with a fresh controller and a
 * stopped queue.
 */
package br.com.wellaren.cluberlibrary.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.util.CryptoSecurity;

import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;

import java.net.Socket;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLSocket;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VolleyControllerTest {

    /**
     * The rule starts the server before each test and shuts it down after. Responses are served in
     * the order they were enqueued, one per request.
     */
    @Rule
    public MockWebServer server = new MockWebServer();

    private VolleyController controller;
    /**
     * Request parameters shared within a test. Values holding JSON text are expected to arrive
     * nested, not as strings.
     */
    private final Map<String, String> params = new HashMap<>();

    /** Records what the controller hands to either callback */
    private static class Answer implements VolleyCallback, VolleyCallbackParams {
        /**
         * Each field stays null until a callback fires; called() treats either object or error
         * being set as done.
         */
        JSONObject object;
        ErrorMessage error;
        Map<String, Object> params;

        @Override
        public void onSuccess(JSONObject object) {
            this.object = object;
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            error = errorMessage;
        }

        @Override
        public void onSuccess(JSONObject object, Map<String, Object> params) {
            this.object = object;
            this.params = params;
        }

        @Override
        public void onError(ErrorMessage errorMessage, Map<String, Object> params) {
            error = errorMessage;
            this.params = params;
        }

        boolean called() {
            return object != null || error != null;
        }
    }

    @Before
    public void setUp() {
        // tearDown clears the static instance, so this call builds a new controller and queue for
        // every test.
        controller = VolleyController.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Stopping the queue halts its dispatcher threads. Nulling mInstance by reflection forces
        // the next getInstance to build anew, which the TLS test relies on to create one under a
        // different SDK level.
        controller.getRequestQueue().stop();
        ReflectionHelpers.setStaticField(VolleyController.class, "mInstance", null);
    }

    /** Runs the main looper, where Volley delivers, until the condition holds */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Waits at most 10 seconds, idling the main looper every 10 ms so delivered responses run
        // their callbacks. The final assert fails the test if the condition never held.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Answer await(Answer answer) throws InterruptedException {
        idleUntil(answer::called);
        return answer;
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    private static MockResponse json(int status, String body) {
        return new MockResponse().setResponseCode(status).setBody(body);
    }

    /**
     * Builds a response in the encrypted form: the body is CryptoSecurity output and the DevSigma
     * header is "true". Tests using it expect the callback to receive the decrypted JSON.
     */
    private static MockResponse encrypted(int status, String body) {
        return json(status, CryptoSecurity.serverEncrypt(body)).addHeader("DevSigma", "true");
    }

    /**
     * GET parameters are expected in the query string with each value encrypted separately. This
     * method reads one value by name and decrypts it.
     */
    private static String decrypted(RecordedRequest request, String name) throws Exception {
        return CryptoSecurity.serverDecryptThrows(request.getRequestUrl().queryParameter(name));
    }

    @Test
    public void plainPostSendsJsonBodyWithNestedValues() throws Exception {
        server.enqueue(json(200, "{\"id\": 7}"));
        params.put("name", "Ana");
        params.put("tags", "[\"a\", \"b\"]");
        params.put("owner", "{\"id\": 1}");
        Answer answer = new Answer();
        // The trailing false selects the plain form: no Authorization or DevTheta header and an
        // unencrypted JSON body, as the asserts below check.
        controller.makeRequest(Request.Method.POST, url("/items"), params, answer, null, "new", false);

        assertEquals(7, await(answer).object.getInt("id"));
        RecordedRequest sent = server.takeRequest();
        // String values holding JSON text must arrive nested, so tags[1] is "b" and owner.id is 1.
        JSONObject body = new JSONObject(sent.getBody().readUtf8());
        assertEquals("Ana", body.getString("name"));
        assertEquals("b", body.getJSONArray("tags").getString(1));
        assertEquals(1, body.getJSONObject("owner").getInt("id"));
        assertNull(sent.getHeader("Authorization"));
        assertNull(sent.getHeader("DevTheta"));

        server.enqueue(json(200, "{\"id\": 8}"));
        // Sent straight to the queue with no parameters, the body is expected to be an empty JSON
        // object.
        RequestFuture<Object> noParams = RequestFuture.newFuture();
        controller.addToRequestQueue(new VolleyHttpRequest(Request.Method.POST, url("/items"),
                noParams, noParams, false));
        idleUntil(noParams::isDone);
        assertEquals("{}", server.takeRequest(1, TimeUnit.SECONDS).getBody().readUtf8());
    }

    @Test
    public void encryptedPostAuthenticatesAndDecryptsTheAnswer() throws Exception {
        server.enqueue(encrypted(200, "{\"id\": 7}"));
        params.put("name", "Ana");
        Answer answer = new Answer();
        // The short overload is expected to encrypt by default: Basic auth built from AppConfig,
        // DevTheta set to "true", and the params sent as one encrypted string under the body key.
        controller.makeRequest(Request.Method.POST, url("/items"), params, answer);

        assertEquals(7, await(answer).object.getInt("id"));
        RecordedRequest sent = server.takeRequest();
        String auth = AppConfig.Defaults.SERVER_USERNAME + ":" + AppConfig.Defaults.SERVER_PASSWORD;
        assertEquals("Basic " + Base64.getEncoder().encodeToString(auth.getBytes()),
                sent.getHeader("Authorization"));
        assertEquals("true", sent.getHeader("DevTheta"));
        String body = new JSONObject(sent.getBody().readUtf8()).getString("body");
        assertEquals("Ana", new JSONObject(CryptoSecurity.serverDecryptThrows(body)).getString("name"));
    }

    @Test
    public void encryptedGetEncryptsUrlValuesAndJoinsTheParams() throws Exception {
        params.put("q", "x");
        // Three URL shapes are tried. The trailing number in /items/7 must become an encrypted id
        // parameter with the path cut to /items. The page query value must be re-sent encrypted
        // beside q. The non-numeric segment in /items/new must stay in the path.
        for (String path : new String[]{"/items/7", "/items?page=2", "/items/new"}) {
            server.enqueue(json(200, "{\"id\": 7}"));
            Answer answer = new Answer();
            controller.makeRequest(Request.Method.GET, url(path), params, answer, "list", "get");
            assertEquals(7, await(answer).object.getInt("id"));
        }

        // takeRequest returns requests in the order the server received them, so the three
        // recorded requests line up with the loop's paths.
        RecordedRequest byId = server.takeRequest();
        assertEquals("/items", byId.getRequestUrl().encodedPath());
        assertEquals("7", decrypted(byId, "id"));
        assertEquals("x", decrypted(byId, "q"));
        RecordedRequest byQuery = server.takeRequest();
        assertEquals("2", decrypted(byQuery, "page"));
        assertEquals("x", decrypted(byQuery, "q"));
        RecordedRequest byName = server.takeRequest();
        assertEquals("/items/new", byName.getRequestUrl().encodedPath());
        assertEquals("x", decrypted(byName, "q"));
    }

    @Test
    public void httpErrorsReachOnErrorWithTheServersCodeAndMessage() throws Exception {
        server.enqueue(json(400, "{\"code\": 12, \"message\": \"bad\"}"));
        server.enqueue(encrypted(409, "{\"code\": 13, \"message\": \"taken\"}"));
        server.enqueue(json(404, "<html>not found</html>"));

        Answer plain = new Answer();
        controller.makeRequest(Request.Method.GET, url("/items"), params, plain, null, "e", false);
        assertEquals(12, await(plain).error.getCode());
        assertEquals("bad", plain.error.getMessage());

        Answer encrypted = new Answer();
        controller.makeRequest(Request.Method.POST, url("/items"), params, encrypted);
        assertEquals(13, await(encrypted).error.getCode());
        assertEquals("taken", encrypted.error.getMessage());

        Answer notJson = new Answer();
        controller.makeRequest(Request.Method.GET, url("/items"), params, notJson, null, "e", false);
        // A body that is not JSON must yield the ErrorMessage defaults, code 0 and an empty
        // message, and no success object.
        assertEquals(0, await(notJson).error.getCode());
        assertEquals("", notJson.error.getMessage());
        assertNull(notJson.object);
    }

    @Test
    public void callbackParamsComeBackOnSuccessAndOnError() throws Exception {
        server.enqueue(encrypted(200, "{\"id\": 7}"));
        server.enqueue(json(400, "{\"code\": 12, \"message\": \"bad\"}"));
        // The assertSame checks below show the controller hands back this very map instance to
        // both callbacks.
        Map<String, Object> callbackParams = Collections.<String, Object>singletonMap("row", 3);

        Answer success = new Answer();
        controller.makeRequest(Request.Method.GET, url("/items"), params, success, callbackParams, "list");
        assertEquals(7, await(success).object.getInt("id"));
        assertSame(callbackParams, success.params);

        Answer error = new Answer();
        controller.makeRequest(Request.Method.GET, url("/items"), params, error, callbackParams,
                null, null, false);
        assertEquals(12, await(error).error.getCode());
        assertSame(callbackParams, error.params);
    }

    @Test
    public void synchronousRequestReturnsTheAnswerOrTheErrorsJson() throws Exception {
        server.enqueue(encrypted(200, "{\"id\": 7}"));
        server.enqueue(json(400, "{\"code\": 12, \"message\": \"bad\"}"));

        // synchronousRequest blocks its caller, so it runs on a worker thread while this thread
        // idles the main looper for delivery.
        Future<JSONObject> answer = Executors.newSingleThreadExecutor().submit(() ->
                controller.synchronousRequest(Request.Method.GET, url("/items"), params, null, "sync"));
        idleUntil(answer::isDone);
        assertEquals(7, answer.get().getInt("id"));

        Future<JSONObject> error = Executors.newSingleThreadExecutor().submit(() ->
                controller.synchronousRequest(Request.Method.GET, url("/items"), params, null, "sync", false));
        idleUntil(error::isDone);
        // An HTTP error is not thrown; it comes back as the server's error JSON.
        assertEquals(12, error.get().getInt("code"));

        // The 2-second header delay keeps this request in flight long enough to cancel it by its
        // tag. A cancelled synchronous request must return null.
        server.enqueue(json(200, "{\"id\": 7}").setHeadersDelay(2, TimeUnit.SECONDS));
        Future<JSONObject> cancelled = Executors.newSingleThreadExecutor().submit(() ->
                controller.synchronousRequest(Request.Method.GET, url("/items"), params, null, "wait"));
        // Waiting for the third recorded request makes sure the request has reached the server
        // before it is cancelled.
        idleUntil(() -> server.getRequestCount() == 3);
        controller.cancelRequest("wait");
        idleUntil(cancelled::isDone);
        assertNull(cancelled.get());
    }

    @Test
    public void cancelledRequestsCallNoCallback() throws Exception {
        for (int i = 0; i < 3; i++) {
            server.enqueue(json(200, "{\"id\": 7}"));
        }
        Answer byTag = new Answer();
        Answer byPrefix = new Answer();
        Answer kept = new Answer();
        controller.makeRequest(Request.Method.GET, url("/items"), params, byTag, "list");
        controller.makeRequest(Request.Method.GET, url("/items"), params, byPrefix, "screen", "slow");
        // The single-argument cancel targets the request tagged list. The three-argument cancel
        // must also reach the request made with screen and slow. kept is only sent after both
        // cancels, so it must complete.
        controller.cancelRequest("list");
        controller.cancelRequest("screen", "other", "slow");
        controller.makeRequest(Request.Method.GET, url("/items"), params, kept, "screen", "kept");

        assertEquals(7, await(kept).object.getInt("id"));
        // After kept completes, the looper keeps running for another half second, so any late
        // delivery to the cancelled answers would be caught.
        long end = System.currentTimeMillis() + 500;
        idleUntil(() -> System.currentTimeMillis() > end);
        assertTrue(!byTag.called() && !byPrefix.called());
    }

    @Test
    public void beforeLollipopTheQueueEnablesTls11And12() throws Exception {
        // tearDown clears the singleton so getInstance builds a fresh queue while SDK_INT reads as
        // KitKat. The finally block restores the real value straight away.
        tearDown();
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        try {
            controller = VolleyController.getInstance(RuntimeEnvironment.getApplication());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Reaches through Volley's fields by name to the HTTP stack's socket factory, which must
        // be a TLSSocketFactory when the queue is built before Lollipop.
        Object network = ReflectionHelpers.getField(controller.getRequestQueue(), "mNetwork");
        Object stack = ReflectionHelpers.getField(network, "mBaseHttpStack");
        TLSSocketFactory factory = ReflectionHelpers.getField(stack, "mSslSocketFactory");

        server.enqueue(json(200, "{\"id\": 7}"));
        Answer answer = new Answer();
        controller.makeRequest(Request.Method.GET, url("/items"), params, answer);
        // The mock server speaks plain HTTP, so this only shows the queue still works. The socket
        // check below tests the factory itself.
        assertEquals(7, await(answer).object.getInt("id"));

        // Conscrypt, Robolectric's provider, drops TLSv1.1: there TLSv1.2 stays alone
        try (Socket socket = factory.createSocket(server.getHostName(), server.getPort())) {
            // Every enabled protocol must be one of the two names, and TLSv1.2 must be among them.
            List<String> enabled = Arrays.asList(((SSLSocket) socket).getEnabledProtocols());
            assertTrue(enabled.contains("TLSv1.2"));
            assertTrue(Arrays.asList("TLSv1.1", "TLSv1.2").containsAll(enabled));
        }
    }
}
