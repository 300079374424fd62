/*
 * Finds the license folder of a product beside the plugin's data folder, plugins/.licenses/<product>,
 * and moves the named license files into it from the data folder. It also keeps a copy of the
 * license key there, in key.txt, so a server owner who deletes plugins/Uncast to start over does
 * not lose the key: a new config.yml gets it back from this copy.
 */
package fyi.coolapps.uncast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

/**
 * The license folder: a place for the key and the activation that outlives a reset of the data
 * folder.
 */
final class LicenseFolder {

    private static final String KEY_FILE = "key.txt";

    private LicenseFolder() {
    }

    /**
     * The license folder of this product, created when missing, with each named file moved in from
     * the data folder unless the license folder already has one. Any failure is logged and the data
     * folder is returned instead, so the plugin still starts and its files stay where they were.
     */
    static File prepare(File dataFolder, String product, Logger log, String... files) {
        File home = new File(dataFolder.getParentFile(), ".licenses/" + product);
        try {
            Files.createDirectories(home.toPath());
            for (String name : files) {
                Path from = new File(dataFolder, name).toPath();
                Path to = new File(home, name).toPath();
                // A copy already in the license folder wins: it is the one that outlived a reset,
                // while the one in the data folder may be older.
                if (Files.isRegularFile(from) && !Files.exists(to)) {
                    Files.move(from, to);
                }
            }
            return home;
        } catch (IOException | RuntimeException e) {
            log.warning("Could not use the license folder " + shown(home) + " (" + e.getMessage()
                    + "); the license files stay in " + dataFolder.getPath() + ".");
            return dataFolder;
        }
    }

    /** The key kept in the folder, normalized; "" when there is none or it cannot be read. */
    static String savedKey(File home) {
        try {
            for (String line : Files.readAllLines(new File(home, KEY_FILE).toPath(), StandardCharsets.UTF_8)) {
                // The first line that is neither blank nor a comment is the key.
                String t = line.trim();
                if (!t.isEmpty() && !t.startsWith("#")) {
                    return License.normalize(t);
                }
            }
        } catch (IOException | RuntimeException e) {
            // A missing or unreadable file just means no key is kept.
        }
        return "";
    }

    /**
     * Keeps the key with a comment naming where it came from; an empty key leaves only the comment,
     * so nothing comes back after a reset. False when the file could not be written.
     */
    static boolean saveKey(File home, String key, String from) {
        String text = "# Uncast license key, copied from " + from + "; it outlives a reset of that folder.\n"
                + (key == null ? "" : key) + "\n";
        try {
            Files.createDirectories(home.toPath());
            Files.write(new File(home, KEY_FILE).toPath(), text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** The folder as an admin finds it from the server folder, such as plugins/.licenses/uncast. */
    static String shown(File home) {
        Path p = home.toPath().normalize();
        int n = p.getNameCount();
        // The server folder is the working directory, so the last three names are what an admin
        // looks for, whatever absolute path the folder has.
        return p.subpath(Math.max(0, n - 3), n).toString().replace(File.separatorChar, '/');
    }
}
