/* Rules behind the limits a player's lava gets: Limits.load, RankPick.best and Ranks.pick. */
package fyi.coolapps.uncast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.function.BiFunction;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Caps read with inheritance and clamping, and the rank chosen by weight or by permission. */
class RanksTest extends Harness {

    /**
     * Collects the message of every record sent to log, so tests can compare exact warning texts
     * in order.
     */
    private final List<String> warnings = new ArrayList<>();
    private final Logger log = Logger.getAnonymousLogger();

    {
        // With parent handlers off, these warnings stay off the console, and the handler added
        // here is their only destination.
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                warnings.add(r.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    /**
     * Parses the YAML text into a configuration and passes it to Limits.load with the shared log,
     * so each warning lands in warnings.
     */
    private Limits load(String name, String yaml, Limits parent) {
        return Limits.load(name, YamlConfiguration.loadConfiguration(new StringReader(yaml)), parent, log);
    }

    @Test
    void limitsInheritClampAndIgnoreBypassOnGeneral() {
        // For general, a max-drop of 0 is raised to the bottom of the range, 1. Non-numeric text
        // falls back to DEFAULT_SPREAD, 128 per the warning, and bypass is not taken.
        Limits general = load("general", "max-drop: 0\nmax-spread: lots\nbypass: true\n", null);
        assertEquals(1, general.maxDrop);
        assertEquals(Limits.DEFAULT_SPREAD, general.maxSpread);
        assertFalse(general.bypass);
        // The warnings for general carry no prefix, while the warnings for a named rank are
        // prefixed with ranks. and the rank's name.
        assertEquals(List.of("max-drop: 0 is out of range (1 to 512); using 1.",
                "max-spread: \"lots\" is not a whole number; using 128."), warnings);

        Limits parent = new Limits("general", 20, 300, false);
        // A max-drop of 600 is lowered to 512, and the missing max-spread takes the parent's 300.
        // bypass holds for a rank other than general. warnings.get(2) is the first warning for
        // vip.
        Limits vip = load("vip", "max-drop: 600\nbypass: true\n", parent);
        assertEquals(512, vip.maxDrop);
        assertEquals(300, vip.maxSpread);
        assertTrue(vip.bypass);
        assertEquals("ranks.vip.max-drop: 600 is out of range (1 to 512); using 512.", warnings.get(2));

        // A fraction keeps the parent's value, not the default.
        Limits mod = load("mod", "max-drop: 12.5\n", parent);
        // The fraction adds one warning and keeps 20, bringing the total to four.
        assertEquals(20, mod.maxDrop);
        assertEquals(4, warnings.size());
    }

    @Test
    void bestRankByWeightTieCaseAndNone() {
        // The higher weight wins, and a tie keeps the first in list order. Names match regardless
        // of case, and the name is returned as the list gives it; with no match, the result is
        // null.
        assertEquals("mod", RankPick.best(List.of("vip", "mod"), Map.of("vip", 10, "mod", 20)));
        assertEquals("vip", RankPick.best(List.of("vip", "mod"), Map.of("vip", 10, "mod", 10)));
        assertEquals("VIP", RankPick.best(List.of("VIP"), Map.of("vip", 5)));
        // A lone match wins below the starting weight of 0.
        assertEquals("vip", RankPick.best(List.of("vip", "mod"), Map.of("vip", -5)));
        assertNull(RankPick.best(List.of("vip", "mod"), Map.of("admin", 100)));
    }

    @Test
    void pickByPermissionThenByLuckPermsWeights() {
        // Insertion order puts vip before mod.
        Map<String, Limits> ranks = new LinkedHashMap<>();
        ranks.put("vip", new Limits("vip", 24, 200, false));
        ranks.put("mod", new Limits("mod", 40, 400, false));
        Ranks lookup = new Ranks(log);
        Player vip = server.join("v", "uncast.rank.vip");
        Player none = server.join("n");
        Player unloaded = server.join("u", "uncast.rank.mod");
        // With no LuckPerms registered, hook is false, and pick goes by the uncast.rank
        // permission. An empty rank map gives null whatever the player holds.
        assertFalse(lookup.hook());
        assertSame(ranks.get("vip"), lookup.pick(vip, ranks));
        assertNull(lookup.pick(none, ranks));
        assertNull(lookup.pick(vip, Map.of()));

        // The VIP group differs from the vip key in case only, yet it still selects the vip limits
        // below. With a weight of 20, mod outranks it.
        Group vipGroup = group("VIP", OptionalInt.of(10));
        Group modGroup = group("mod", OptionalInt.of(20));
        Map<Object, User> users =
                Map.of(vip.getUniqueId(), user(vipGroup, modGroup), none.getUniqueId(), user(vipGroup));
        // Any player not in users gets only a default group with no weight, so no rank matches.
        User plain = user(group("default", OptionalInt.empty()));
        // For any method, the first argument is checked against the unloaded player's UUID; that
        // player gets null, anyone in users gets their user, and anyone else gets plain.
        UserManager manager = fake(UserManager.class,
                (m, a) -> a[0].equals(unloaded.getUniqueId()) ? null : users.getOrDefault(a[0], plain));
        LuckPerms luckPerms = fake(LuckPerms.class, (m, a) -> manager);
        // Registering LuckPerms under the plugin returned by enable lets hook find it.
        Bukkit.getServicesManager().register(LuckPerms.class, luckPerms, enable());
        assertTrue(lookup.hook());
        // The first player is in both groups, and mod's weight of 20 beats VIP's 10. The player
        // with no permission gets vip from the group alone.
        assertSame(ranks.get("mod"), lookup.pick(vip, ranks));
        assertSame(ranks.get("vip"), lookup.pick(none, ranks));
        // Once LuckPerms answers, a set permission no longer counts.
        assertNull(lookup.pick(server.join("d", "uncast.rank.vip"), ranks));
        // A user LuckPerms has not loaded is judged by permission instead.
        assertSame(ranks.get("mod"), lookup.pick(unloaded, ranks));
        // An empty warnings list means nothing was logged to log during these picks.
        assertTrue(warnings.isEmpty(), "no LuckPerms call failed");
    }

    /**
     * getName returns the name, and any other method returns the OptionalInt, which this test uses
     * as the group's weight.
     */
    private static Group group(String name, OptionalInt weight) {
        return fake(Group.class, (m, a) -> m.equals("getName") ? name : weight);
    }

    /**
     * getInheritedGroups returns the given groups and ignores its argument; every other method
     * returns null.
     */
    private static User user(Group... groups) {
        return fake(User.class, (m, a) -> m.equals("getInheritedGroups") ? List.of(groups) : null);
    }

    /**
     * Every call on the proxy goes to answer with the method's name and its argument array, which
     * is null for a method with no parameters.
     */
    private static <T> T fake(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (p, m, a) -> answer.apply(m.getName(), a)));
    }
}
