package su.quavavel.patrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the Dart side of ssl/verify against TLS servers on loopback whose leaf is signed by
 * tls/root.pem.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String LOOPBACK = "127.0.0.1";
    /**
     * Loads server.p12 and unlocks its key entry in tlsServer, so the store and the key share it.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();
    /**
     * Compared exactly with the "reason" entry of an error's details map.
     */
    private static final String CERTIFICATE_REASON =
            "Сертификат не прошёл проверку цепочки доверия или срока действия.";
    private static final String GENERIC_REASON = "Не удалось завершить TLS-проверку сервера.";

    /**
     * Closing these in tearDown also ends each tlsServer thread, because accept throws and
     * isClosed turns true.
     */
    private final List<ServerSocket> servers = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private BinaryMessenger messenger;
    private String root;

    @Before
    public void launch() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        messenger = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        root = text("root.pem");
    }

    @After
    public void tearDown() throws Exception {
        // destroyAnswersPendingVerifyCancelled destroys the activity itself, so this check avoids
        // destroying it a second time.
        if (!controller.get().isDestroyed()) controller.destroy();
        for (ServerSocket server : servers) server.close();
    }

    @Test
    public void verifyAnswersTheServersLeaf() throws Exception {
        KeyStore keys = serverKeys();
        int port = tlsServer(keys);

        Reply reply = await(verify("a", root, LOOPBACK, port));

        Map<?, ?> answer = (Map<?, ?>) reply.value;
        assertEquals(LOOPBACK, answer.get("host"));
        // The answer's port must be a boxed Integer equal to the int, or assertEquals fails.
        assertEquals(port, answer.get("port"));
        // The decoded bytes must equal the server leaf's DER exactly, so the answer carries the
        // leaf, not the root.
        assertArrayEquals(keys.getCertificate("leaf").getEncoded(),
                Base64.decode((String) answer.get("leaf_der_base64"), Base64.DEFAULT));
    }

    @Test
    public void cancelFinishesThePendingVerifyOnce() throws Exception {
        // The silent server keeps this verify in flight, so the cancel below finds it pending.
        Reply verify = verify("a", root, LOOPBACK, silentServer());
        Reply cancel = call("cancel", "request_id", "a");
        // Read without await, so the test expects the cancel to answer true synchronously.
        assertEquals(true, cancel.value);

        await(verify);
        assertError(verify, "ssl_cancelled", "Проверка отменена.");
        Reply again = call("cancel", "request_id", "a");
        // Delivers any posted answer before reading; false shows no request named "a" is left.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, again.value);
        // The verify was answered exactly once, by the cancellation.
        assertEquals(1, verify.count);
    }

    @Test
    public void otherMethodIsNotImplemented() {
        assertTrue(call("resolve", "request_id", "a").notImplemented);
    }

    @Test
    public void destroyAnswersPendingVerifyCancelled() throws Exception {
        Reply verify = verify("a", root, LOOPBACK, silentServer());
        // Destroying with a verify in flight should answer it cancelled.
        controller.destroy();

        assertError(await(verify), "ssl_cancelled", "Проверка отменена.");
    }

    @Test
    public void badRequestsAreRefusedAtOnce() throws Exception {
        int port = silentServer();
        // Left in flight so the last refused call reuses a live id.
        verify("pending", root, LOOPBACK, port);
        // Empty id, 129-character id, non-String id, empty cancel id, null root, non-String ip,
        // String port and a duplicate of a live id. Each answer is checked without await, so
        // refusal is expected synchronously.
        Reply[] refused = {
                verify("", root, LOOPBACK, port),
                verify("x".repeat(129), root, LOOPBACK, port),
                verify(7, root, LOOPBACK, port),
                call("cancel", "request_id", ""),
                verify("b", null, LOOPBACK, port),
                verify("b", root, 127, port),
                verify("b", root, LOOPBACK, String.valueOf(port)),
                verify("pending", root, LOOPBACK, port),
        };
        for (Reply reply : refused) {
            assertEquals(1, reply.count);
            assertEquals("ssl_invalid_request", reply.code);
            // Null details tell these apart from worker errors, which carry a details map.
            assertNull(reply.details);
        }
    }

    @Test
    public void certificateFaultsAnswerSslCertificate() throws Exception {
        int port = tlsServer(serverKeys());
        // An unrelated root, a PEM whose body is no certificate, the right root followed by
        // another, and an expired root; the test expects every one to fail with ssl_certificate.
        String[] roots = {
                text("other-root.pem"),
                "-----BEGIN CERTIFICATE-----\nAAAA\n-----END CERTIFICATE-----",
                root + "\n" + text("other-root.pem"),
                text("expired-root.pem"),
        };
        for (String candidate : roots) {
            assertError(await(verify("a", candidate, LOOPBACK, port)),
                    "ssl_certificate", CERTIFICATE_REASON);
        }
    }

    @Test
    public void closedPortAnswersSslNetwork() throws Exception {
        // Binding to port 0 then closing yields a loopback port with no listener, so connecting is
        // refused and the answer is ssl_network.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();

        assertError(await(verify("a", root, LOOPBACK, closed.getLocalPort())),
                "ssl_network", GENERIC_REASON);
    }

    @Test
    public void endpointOutOfRangeAnswersSslInvalidRequest() throws Exception {
        // An octet of 256 and port 65536 are each one past the limit; unlike the synchronous
        // refusals, these come back through await with a details map.
        assertError(await(verify("a", root, "256.0.0.1", 443)), "ssl_invalid_request", GENERIC_REASON);
        assertError(await(verify("b", root, LOOPBACK, 65536)), "ssl_invalid_request", GENERIC_REASON);
    }

    @Test
    public void silentServerAnswersSslTimeout() throws Exception {
        assertError(await(verify("a", root, LOOPBACK, silentServer())),
                "ssl_timeout", "Истекло время TLS-проверки сервера.");
    }

    private Reply verify(Object id, Object rootPem, Object ip, Object port) {
        // Parameters are Object so tests can pass wrong types and nulls.
        return call("verify", "request_id", id, "root_pem", rootPem, "ip", ip, "port", port);
    }

    /**
     * Arguments alternate key and value; a null value is still stored, so reading that key yields
     * null.
     */
    private Reply call(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Reply reply = new Reply();
        messenger.send("ssl/verify", new MethodCall(method, arguments), reply);
        return reply;
    }

    /**
     * Idles the main looper until the worker's posted answer arrives.
     */
    private static Reply await(Reply reply) throws InterruptedException {
        // After 30 seconds the reply is returned unanswered, and the caller's assertions then
        // fail.
        long deadline = System.currentTimeMillis() + 30_000;
        while (reply.count == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return reply;
    }

    private static void assertError(Reply reply, String code, String reason) {
        assertEquals(code, reply.code);
        Map<?, ?> details = (Map<?, ?>) reply.details;
        assertEquals("VGLAndroidSSL", details.get("domain"));
        assertEquals(reason, details.get("reason"));
    }

    static String text(String name) throws Exception {
        try (InputStream in = MainActivityTest.class.getResourceAsStream("/tls/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        }
    }

    private static KeyStore serverKeys() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = MainActivityTest.class.getResourceAsStream("/tls/server.p12")) {
            keys.load(in, PASSWORD);
        }
        return keys;
    }

    /**
     * Accepts and never answers, so a handshake waits for its read timeout.
     */
    private int silentServer() throws Exception {
        // The backlog of 8 lets connections complete without accept ever running, so the client's
        // handshake gets no bytes back.
        ServerSocket server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        servers.add(server);
        return server.getLocalPort();
    }

    /**
     * Completes a handshake with each client, presenting the leaf and root in keys.
     */
    private int tlsServer(KeyStore keys) throws Exception {
        KeyManagerFactory factory = KeyManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        // No trust managers are given, so the server asks for no client certificate.
        context.init(factory.getKeyManagers(), null, null);
        ServerSocket server = context.getServerSocketFactory()
                .createServerSocket(0, 8, InetAddress.getLoopbackAddress());
        servers.add(server);
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket client = server.accept()) {
                    ((SSLSocket) client).startHandshake();
                } catch (Exception ignored) {
                    // A refused chain or a closed server ends this connection.
                }
            }
        });
        // Daemon, so a thread blocked in accept cannot keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    private static final class Reply implements MethodChannel.Result {
        /**
         * Raised by every outcome, so tests can check that a call was answered exactly once.
         */
        int count;
        Object value;
        String code;
        Object details;
        boolean notImplemented;

        @Override
        public void success(Object result) {
            count++;
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            count++;
            code = errorCode;
            details = errorDetails;
        }

        @Override
        public void notImplemented() {
            count++;
            notImplemented = true;
        }
    }
}
