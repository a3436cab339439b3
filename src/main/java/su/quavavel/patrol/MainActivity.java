/*
 * Bridges a Flutter method channel to background TLS checks against a root certificate the caller
 * supplies. A "verify" call is validated, registered in requests under its request_id and run on
 * the worker pool, and a "cancel" call finishes the same id early. Every Verification answers its
 * Result once, and always from the main looper, where it also removes its own map entry, so worker
 * threads never touch requests. Engine cleanup cancels whatever is still pending.
 */
package su.quavavel.patrol;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

public class MainActivity extends FlutterFragmentActivity {
    private MethodChannel ssl;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * At most two probes run at once, and further verifications wait in the pool's queue.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(2);
    /**
     * Holds pending verifications by request_id, from an accepted verify call until cancel,
     * cleanup or the posted finish callback removes the entry.
     */
    private final Map<String, Verification> requests = new HashMap<>();

    @Override
    public void configureFlutterEngine(FlutterEngine engine) {
        super.configureFlutterEngine(engine);
        ssl = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "ssl/verify");
        ssl.setMethodCallHandler(this::handleTls);
    }

    /**
     * Both methods check request_id first, so a bad id fails the same way for each. An id of 129
     * characters, an empty string or a number gets ssl_invalid_request, and nothing is scheduled.
     */
    private void handleTls(MethodCall call, MethodChannel.Result result) {
        if (!call.method.equals("verify") && !call.method.equals("cancel")) {
            result.notImplemented();
            return;
        }
        Object requestValue = call.argument("request_id");
        if (!(requestValue instanceof String)
                || ((String) requestValue).isEmpty()
                || ((String) requestValue).length() > 128) {
            result.error("ssl_invalid_request",
                    "Некорректные параметры проверки сертификата.",
                    null);
            return;
        }
        String requestId = (String) requestValue;
        // Replies true only if the id was pending. The cancelled verification's own Result still
        // receives ssl_cancelled, and a worker that finishes later cannot answer it again.
        if (call.method.equals("cancel")) {
            Verification cancelled = requests.remove(requestId);
            if (cancelled != null) cancelled.finish(null, "ssl_cancelled");
            result.success(cancelled != null);
            return;
        }
        Object rootValue = call.argument("root_pem");
        Object hostValue = call.argument("ip");
        Object portValue = call.argument("port");
        // A duplicate id is refused while the first is still pending. The host and PEM contents
        // are checked later by the probe on the worker, so errors in them come back through the
        // verify Result.
        if (!(rootValue instanceof String)
                || !(hostValue instanceof String)
                || !(portValue instanceof Integer)
                || requests.containsKey(requestId)) {
            result.error("ssl_invalid_request",
                    "Некорректные параметры проверки сертификата.",
                    null);
            return;
        }
        Verification verification = new Verification(
                requestId,
                (String) rootValue,
                (String) hostValue,
                (Integer) portValue,
                result);
        // The verification is registered before it is executed, so a cancel that arrives right
        // after this call can find it.
        requests.put(requestId, verification);
        workers.execute(verification);
    }

    @Override
    public void cleanUpFlutterEngine(FlutterEngine engine) {
        if (ssl != null) ssl.setMethodCallHandler(null);
        // Each finish only posts its map removal, so clear() below empties the map before those
        // callbacks run.
        for (Verification request : requests.values().toArray(new Verification[0])) {
            request.finish(null, "ssl_cancelled");
        }
        requests.clear();
        super.cleanUpFlutterEngine(engine);
    }

    @Override
    protected void onDestroy() {
        workers.shutdownNow();
        super.onDestroy();
    }

    private final class Verification implements Runnable {
        private final String id;
        private final String host;
        private final int port;
        private final MethodChannel.Result result;
        private final PinnedTlsProbe probe;
        /**
         * Ensures a single reply, because whichever of run, cancel or cleanup calls finish first
         * wins.
         */
        private final AtomicBoolean finished = new AtomicBoolean();

        Verification(
                String id,
                String rootPem,
                String host,
                int port,
                MethodChannel.Result result) {
            this.id = id;
            this.host = host;
            this.port = port;
            this.result = result;
            this.probe = new PinnedTlsProbe(rootPem, host, port);
        }

        /**
         * The specific catches must come before the generic branch because SocketTimeoutException
         * and SSLException are also IOExceptions. Bad host, port or timeout arrive as
         * IllegalArgumentException, while a malformed PEM is a CertificateException and so reports
         * ssl_certificate.
         */
        @Override
        public void run() {
            try {
                finish(probe.verify(), null);
            } catch (CancellationException error) {
                finish(null, "ssl_cancelled");
            } catch (SocketTimeoutException error) {
                finish(null, "ssl_timeout");
            } catch (GeneralSecurityException | SSLException error) {
                finish(null, "ssl_certificate");
            } catch (IllegalArgumentException error) {
                finish(null, "ssl_invalid_request");
            } catch (Exception error) {
                finish(null, "ssl_network");
            }
        }

        /**
         * Exactly one of leafDer and errorCode is non-null. Closing the probe here also aborts a
         * connect or handshake still blocking the worker when cancel or cleanup calls finish.
         */
        void finish(byte[] leafDer, String errorCode) {
            if (!finished.compareAndSet(false, true)) return;
            probe.close();
            main.post(() -> {
                // The identity check keeps a newer request that reused this id after a cancel.
                if (requests.get(id) == this) requests.remove(id);
                if (errorCode != null) {
                    Map<String, Object> details = new HashMap<>();
                    details.put("domain", "VGLAndroidSSL");
                    // Any code other than certificate, timeout or cancelled gets the generic
                    // reason text.
                    details.put("reason", "ssl_certificate".equals(errorCode)
                            ? "Сертификат не прошёл проверку цепочки доверия или срока действия."
                            : "ssl_timeout".equals(errorCode)
                            ? "Истекло время TLS-проверки сервера."
                            : "ssl_cancelled".equals(errorCode)
                            ? "Проверка отменена."
                            : "Не удалось завершить TLS-проверку сервера.");
                    result.error(errorCode,
                            "Не удалось подтвердить защищённое соединение.",
                            details);
                    return;
                }
                Map<String, Object> response = new HashMap<>();
                response.put("host", host);
                response.put("port", port);
                response.put("leaf_der_base64", Base64.encodeToString(
                        leafDer,
                        Base64.NO_WRAP));
                result.success(response);
            });
        }
    }
}
