/*
 * Opens one TLS connection to an IPv4 address and port, accepts it only if the server chain
 * validates against the single supplied PEM root, and returns the leaf certificate's DER bytes.
 * verify does all of this on the calling thread. close() may run on any other thread: it sets
 * cancelled and closes the socket currently registered, which makes a blocked connect or handshake
 * fail. Both fields are guarded by the instance monitor, and after close every verify throws
 * CancellationException at its first check.
 */
package su.quavavel.patrol;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class PinnedTlsProbe implements AutoCloseable {
    private final String rootPem;
    private final String host;
    private final int port;
    /**
     * Serves as both the connect timeout and the timeout for each blocking read during the
     * handshake. The public constructor sets 12000 ms.
     */
    private final int timeoutMillis;
    private SSLSocket socket;
    private boolean cancelled;

    public PinnedTlsProbe(String rootPem, String host, int port) {
        this(rootPem, host, port, 12_000);
    }

    PinnedTlsProbe(String rootPem, String host, int port, int timeoutMillis) {
        this.rootPem = rootPem;
        this.host = host;
        this.port = port;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Cancellation, endpoint syntax, PEM parsing and root expiry are all checked before any socket
     * exists.
     */
    public byte[] verify() throws GeneralSecurityException, IOException {
        checkCancelled();
        validateEndpoint();
        X509Certificate root = parseRoot(rootPem);
        root.checkValidity();
        // The keystore holds only the supplied root, so the manager built from it trusts chains
        // that end there and no system anchors.
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        store.setCertificateEntry("selected-vgl-server", root);
        TrustManagerFactory factory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        X509TrustManager platform = null;
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                platform = (X509TrustManager) manager;
                break;
            }
        }
        if (platform == null) throw new CertificateException("No X509 trust manager");
        X509TrustManager trusted = platform;
        // Adds checks before the delegate runs. Client checks are refused and an empty chain is
        // rejected. The root is checked again at handshake time, and every presented certificate
        // must be within its validity window.
        X509TrustManager checked = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String type)
                    throws CertificateException {
                throw new CertificateException("Client authentication is not used");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String type)
                    throws CertificateException {
                if (chain == null || chain.length == 0) {
                    throw new CertificateException("Empty certificate chain");
                }
                root.checkValidity();
                for (X509Certificate certificate : chain) certificate.checkValidity();
                trusted.checkServerTrusted(chain, type);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return trusted.getAcceptedIssuers();
            }
        };

        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{checked}, null);
        SSLSocket candidate = (SSLSocket) context.getSocketFactory().createSocket();
        // Registering under the lock closes the race with close(). If cancellation already
        // happened, the new socket is closed here; otherwise close() will find it and close it.
        synchronized (this) {
            if (cancelled) {
                candidate.close();
                throw new CancellationException("TLS verification cancelled");
            }
            socket = candidate;
        }
        try {
            // Keeps whichever of TLSv1.2 and TLSv1.3 the platform supports. If it supports
            // neither, the method fails with SSLException before connecting.
            List<String> protocols = new ArrayList<>();
            for (String protocol : candidate.getSupportedProtocols()) {
                if (protocol.equals("TLSv1.2") || protocol.equals("TLSv1.3")) {
                    protocols.add(protocol);
                }
            }
            if (protocols.isEmpty()) throw new SSLException("TLS 1.2 is required");
            candidate.setEnabledProtocols(protocols.toArray(new String[0]));
            candidate.setSoTimeout(timeoutMillis);
            candidate.connect(
                    new InetSocketAddress(host, port),
                    timeoutMillis);
            candidate.startHandshake();
            // A close() during a handshake that still completed becomes a cancellation rather than
            // a result.
            checkCancelled();
            Certificate[] peerCertificates = candidate.getSession().getPeerCertificates();
            if (peerCertificates.length != 0) {
                Certificate leaf = peerCertificates[0];
                if (leaf instanceof X509Certificate) {
                    return leaf.getEncoded();
                }
            }
            throw new CertificateException("Server did not present an X509 certificate");
        } catch (IOException error) {
            checkCancelled();
            throw error;
        } finally {
            // The field is cleared only if it still holds this socket, so a concurrent close()
            // that already took it is left alone.
            synchronized (this) {
                if (socket == candidate) socket = null;
            }
            candidate.close();
        }
    }

    private void validateEndpoint() {
        if (host == null
                || !host.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")
                || port < 1
                || port > 65535
                || timeoutMillis < 1) {
            throw new IllegalArgumentException("Invalid TLS endpoint");
        }
        String[] octets = host.split("\\.");
        for (String octet : octets) {
            if (Integer.parseInt(octet) > 255) {
                throw new IllegalArgumentException("Invalid IP");
            }
        }
    }

    /**
     * Accepts exactly one certificate. After trimming, the text must start and end with the
     * markers, and the body may hold only base64 characters and whitespace, so the dashed markers
     * of a second certificate fail. Input over 128 KiB is refused before any regex runs.
     */
    static X509Certificate parseRoot(String pem) throws CertificateException {
        if (pem == null || pem.length() > 128 * 1024) {
            throw new CertificateException("Invalid PEM");
        }
        String source = pem.trim();
        String begin = "-----BEGIN CERTIFICATE-----";
        String end = "-----END CERTIFICATE-----";
        if (!source.startsWith(begin) || !source.endsWith(end)) {
            throw new CertificateException("Invalid PEM");
        }
        String body = source.substring(begin.length(), source.length() - end.length());
        if (body.trim().isEmpty() || !body.matches("[A-Za-z0-9+/=\\r\\n\\t ]+")) {
            throw new CertificateException("A single PEM certificate is required");
        }
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(
                        source.getBytes(StandardCharsets.US_ASCII)));
    }

    /**
     * synchronized so the worker sees a flag that close() set on another thread.
     */
    private synchronized void checkCancelled() {
        if (cancelled) throw new CancellationException("TLS verification cancelled");
    }

    /**
     * Can be repeated: a later call finds socket null and only sets the flag again.
     */
    @Override
    public void close() {
        SSLSocket toClose;
        synchronized (this) {
            cancelled = true;
            toClose = socket;
            socket = null;
        }
        if (toClose != null) {
            try {
                toClose.close();
            } catch (IOException ignored) {
                // Closing is best effort.
            }
        }
    }
}
