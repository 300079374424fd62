/*
 * A single static helper that reduces a player's group weights to one configured rank name; the
 * private constructor keeps it from being instantiated.
 */
package fyi.coolapps.uncast;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Picks the effective rank of a player among several inherited groups. */
final class RankPick {

    private RankPick() {}

    /**
     * Among the ranks whose group the player inherits, the one with the highest group weight wins; on a tie
     * the earlier rank in the list stays. Null when the player inherits none of them.
     */
    static String best(List<String> ranks, Map<String, Integer> groups) {
        String best = null;
        int bestWeight = 0;
        for (String rank : ranks) {
            // Groups are keyed in lower case, so a rank matches its group regardless of case,
            // while the rank's own spelling is what gets returned.
            Integer weight = groups.get(rank.toLowerCase(Locale.ROOT));
            // The first matching rank always takes the lead, whatever its weight, even 0 or a
            // negative one. Later ranks must beat it strictly. Example: ranks [vip, mod] with vip
            // 10 and mod 10 keeps vip, while mod 20 picks mod.
            if (weight == null || best != null && weight <= bestWeight) {
                continue;
            }
            best = rank;
            bestWeight = weight;
        }
        return best;
    }
}
