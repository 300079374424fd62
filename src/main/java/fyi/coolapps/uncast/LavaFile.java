/*
 * Stores the tracker's sources as space-separated text and reads them back. write emits ten fixed
 * fields per source and then its keys in base 36. save writes to a sibling temp file and moves it
 * over the target. load parses each line and passes it to Tracker.restore, skipping comments and
 * lines that fail to parse.
 */
package fyi.coolapps.uncast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The poured lava on disk, so it survives restarts. Deleting the file makes
 * the remembered lava count as natural.
 *
 * <p>Plain text, one source per line; a corrupt line is skipped.
 */
final class LavaFile {

    private LavaFile() {
    }

    static String write(Tracker tracker) {
        StringBuilder b = new StringBuilder(
                "# Uncast: lava poured from buckets, still remembered. Safe to delete "
                + "(that lava then counts as natural).\n");
        for (Map.Entry<Tracker.Source, List<Long>> e : tracker.snapshot().entrySet()) {
            Tracker.Source s = e.getKey();
            // World spaces become no-break spaces so the world stays one field; load turns them
            // back.
            b.append(s.world.replace(' ', '\u00A0')).append(' ')   // spaces separate the fields
                    .append(s.x).append(' ').append(s.y).append(' ').append(s.z).append(' ')
                    .append(s.top).append(' ')
                    .append(s.owner == null ? "-" : s.owner.toString()).append(' ')
                    .append(s.ownerName == null ? "-" : s.ownerName).append(' ')
                    .append(s.placedAt).append(' ')
                    .append(s.maxDrop).append(' ').append(s.maxSpread);
            for (Long k : e.getValue()) {
                // Keys are written in base 36 to keep lines short; a negative key keeps its minus
                // sign, which parseLong reads back.
                b.append(' ').append(Long.toString(k, 36));
            }
            b.append('\n');
        }
        return b.toString();
    }

    /** Writes the text to a temporary file, then moves it over the target. */
    static void save(File file, String text) throws IOException {
        // If writing throws, the move is never reached and the previous file is left as it was.
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        try (BufferedWriter w =
                new BufferedWriter(new OutputStreamWriter(
                        Files.newOutputStream(tmp.toPath()), StandardCharsets.UTF_8))) {
            w.write(text);
        }
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Returns the number of sources restored. */
    static int load(File file, Tracker tracker) throws IOException {
        if (!file.isFile()) {
            return 0;
        }
        int n = 0;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                Files.newInputStream(file.toPath()), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // The fields match write's order: world, x, y, z, top, owner, name, placedAt,
                // maxDrop, maxSpread, then the keys.
                String[] f = line.split(" ");
                // Ten fixed fields plus at least one key are required.
                if (f.length < 11) {
                    continue;
                }
                try {
                    long[] keys = new long[f.length - 10];
                    for (int i = 10; i < f.length; i++) {
                        keys[i - 10] = Long.parseLong(f[i], 36);
                    }
                    tracker.restore(f[0].replace('\u00A0', ' '),
                            Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                            Integer.parseInt(f[4]),
                            "-".equals(f[5]) ? null : UUID.fromString(f[5]),
                            "-".equals(f[6]) ? null : f[6],
                            Long.parseLong(f[7]), Integer.parseInt(f[8]), Integer.parseInt(f[9]),
                            keys);
                    // Counts only lines that restore accepted without throwing.
                    n++;
                } catch (RuntimeException ignored) {
                    // skip a corrupt line
                }
            }
        }
        return n;
    }
}
