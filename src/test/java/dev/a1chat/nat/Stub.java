/*
 * Test helper: runs the server stand-in (stubs/server) as its own process, fresh for each test
 * class, and waits on the paused main looper while background replies arrive.
 */
package dev.a1chat.nat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

final class Stub {
    private static final File PID = new File("target/stub.pid");

    private Stub() {}

    /** Stops any earlier stand-in and starts one with the seeded state. */
    static void start() throws Exception {
        if (PID.exists()) {
            ProcessHandle.of(Long.parseLong(Files.readString(PID.toPath()).trim())).ifPresent(p -> {
                p.destroy();
                p.onExit().join();
            });
        }
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", cp, "stub.Server", "stubs/seed.json", System.getProperty("stub.store", "target/stub.p12"),
                System.getProperty("jdk.net.hosts.file", "stubs/hosts"))
                .redirectErrorStream(true).redirectOutput(new File("target/stub.log")).start();
        Files.writeString(PID.toPath(), String.valueOf(p.pid()));
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        InetAddress at = InetAddress.getByName("api.example");
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
            try (Socket s = new Socket(at, 443)) {
                // one request warms TLS on both sides, so the first test's waits stay short
                ((java.net.HttpURLConnection) new java.net.URL("https://api.example/api/me").openConnection()).getResponseCode();
                return;
            } catch (Exception e) {
                if (!p.isAlive() || System.currentTimeMillis() > end) throw new IllegalStateException("stand-in did not start: target/stub.log");
            }
        }
    }

    /** Idles the main looper until the condition holds; fails after 60 s. */
    static void until(BooleanSupplier ok) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ok.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
        }
    }
}
