/*
 * The start: launches MainActivity under Robolectric, plays the Dart side of ssl/verify through
 * the engine stand-in's messenger and prints each reply on a line of its own. Run as
 * mvn -q test -Dtest=VerifyExample -Droot=root.pem -Dip=127.0.0.1 -Dport=8443 [-Did=...] [-Dcancel=true]
 */
package su.quavavel.patrol;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VerifyExample {
    /**
     * Raised by printer and lowered by each reply, so the loop below waits until every sent call
     * is answered.
     */
    private int pending;

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        BinaryMessenger messenger =
                controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // Defaults to "example"; the cancel below reuses the id so it targets this verify.
        String id = System.getProperty("id", "example");
        Map<String, Object> verify = new HashMap<>();
        verify.put("request_id", id);
        verify.put("root_pem", new String(
                Files.readAllBytes(Paths.get(System.getProperty("root"))),
                StandardCharsets.US_ASCII));
        verify.put("ip", System.getProperty("ip"));
        // Sent as an Integer; the handler refuses a String port.
        verify.put("port", Integer.valueOf(System.getProperty("port")));
        // printer is called before send, so pending already counts this call if the reply comes
        // back synchronously.
        messenger.send("ssl/verify", new MethodCall("verify", verify), printer("verify"));
        // True only when the property equals "true", ignoring case.
        if (Boolean.getBoolean("cancel")) {
            Map<String, Object> cancel = new HashMap<>();
            cancel.put("request_id", id);
            // Sent at once on the same thread, so it arrives while the verify's worker is still
            // running.
            messenger.send("ssl/verify", new MethodCall("cancel", cancel), printer("cancel"));
        }
        // The verify answer is posted to the main looper once the worker finishes.
        while (pending > 0) {
            // Runs tasks posted to the main looper, where the worker's answer is delivered; the
            // sleep gives the worker time.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        controller.destroy();
    }

    private MethodChannel.Result printer(String method) {
        pending++;
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                print("success " + result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                print("error " + errorCode + " " + errorMessage + " " + errorDetails);
            }

            @Override
            public void notImplemented() {
                print("not implemented");
            }

            private void print(String reply) {
                // Shared by all three outcomes, so each reply of any kind counts once.
                pending--;
                System.out.println(method + ": " + reply);
            }
        };
    }
}
