/*
 * Tests PinnedTlsProbe directly, without the activity or the channel: a closed probe refuses to
 * verify, and parseRoot refuses an oversize PEM.
 */
package su.quavavel.patrol;

import static org.junit.Assert.assertThrows;

import java.security.cert.CertificateException;
import java.util.concurrent.CancellationException;

import org.junit.Test;

public class PinnedTlsProbeTest {
    @Test
    public void closedProbeThrowsCancellationBeforeConnecting() {
        // Closed before verify, so the expected CancellationException wins over any fault from the
        // empty root.
        PinnedTlsProbe probe = new PinnedTlsProbe("", "127.0.0.1", 1);
        probe.close();

        assertThrows(CancellationException.class, probe::verify);
    }

    /**
     * The root stays a valid certificate, padded with blank lines past 128 KiB.
     */
    @Test
    public void pemOver128KibIsRefused() throws Exception {
        String root = MainActivityTest.text("root.pem");
        String begin = "-----BEGIN CERTIFICATE-----";
        // Inserts 131072 newlines after the BEGIN line.
        String padded = root.replace(begin, begin + "\n".repeat(128 * 1024));

        assertThrows(CertificateException.class, () -> PinnedTlsProbe.parseRoot(padded));
    }
}
