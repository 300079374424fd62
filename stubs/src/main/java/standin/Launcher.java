/* Stand-in server launcher for Uncast, written from the plugin's calls; stubs/run starts it. */
package standin;

import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.*;

/**
 * Runs a server on a console: args ROOT PLUGIN_JAR [--chatshield]. Console lines run on the main
 * thread between ticks, 20 ticks a second, until stop or the end of input.
 */
public final class Launcher {
    private Launcher() { }

    public static void main(String[] args) throws Exception {
        File root = new File(args[0]);
        File jar = new File(args[1]);
        StandinServer server = new StandinServer(root);
        File releases = new File(root, "releases");
        releases.mkdirs();
        // The URLs reach the plugin as system properties, so they must be set before it loads.
        Loopback.start(server, releases);
        try {
            if (Arrays.asList(args).contains("--chatshield")) {
                server.chatShield();
            }
            server.load(new URLClassLoader(new URL[]{jar.toURI().toURL()}, Launcher.class.getClassLoader()), jar);
        } catch (Exception e) {
            server.print("[standin] the plugin could not be loaded", e);
            System.exit(1);
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).lines().forEach(lines::add);
            } finally {
                lines.add("stop");   // the end of input, or an unreadable console, stops the server
            }
        }, "console");
        reader.setDaemon(true);
        reader.start();
        for (long next = System.nanoTime(); !server.stopped(); ) {
            String l = lines.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (l != null) {
                server.line(l);
            } else {
                server.tick(1);
                next += 50_000_000L;
            }
        }
        // Also ends the loopback services' threads.
        System.exit(0);
    }
}
