/*
 * Starts the stand-in server with its loopback telemetry, licence and update services in a
 * temporary folder, and loads Uncast from the test class path as the server loads a plugin.
 */
package fyi.coolapps.uncast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Loopback;
import standin.StandinServer;

/** A running server for one test; every address the plugin calls is a loopback stand-in. */
abstract class Harness {

    @TempDir
    File root;
    StandinServer server;
    Loopback loop;
    Uncast plugin;

    @BeforeEach
    void startServer() throws IOException {
        server = new StandinServer(root);
        loop = Loopback.start(server, new File(root, "releases"));
    }

    @AfterEach
    void stopServer() {
        server.stop();
        loop.close();
    }

    /** Loads and enables Uncast, as the server does at start. */
    Uncast enable() {
        plugin = (Uncast) server.load(getClass().getClassLoader(), new File(root, "plugins/uncast-0.1.0.jar"));
        return plugin;
    }

    /** Stops this server and starts a new one on the same folder with Uncast enabled. */
    Uncast restart() throws IOException {
        stopServer();
        startServer();
        return enable();
    }

    File data(String name) {
        return new File(root, "plugins/Uncast/" + name);
    }

    /** Writes a file of the data folder, such as config.yml before enable(). */
    void write(String name, String text) throws IOException {
        data(name).getParentFile().mkdirs();
        Files.write(data(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    String read(String name) throws IOException {
        return new String(Files.readAllBytes(data(name).toPath()), StandardCharsets.UTF_8);
    }

    /** Runs console lines, lets the async work they start finish, and returns what was printed. */
    List<String> run(String... lines) {
        int from = server.output().size();
        for (String line : lines) {
            server.line(line);
        }
        server.settle();
        return new ArrayList<>(server.output().subList(from, server.output().size()));
    }

    /** The printed lines that contain the text. */
    static List<String> with(List<String> lines, String text) {
        List<String> found = new ArrayList<>();
        for (String l : lines) {
            if (l.contains(text)) {
                found.add(l);
            }
        }
        return found;
    }
}
