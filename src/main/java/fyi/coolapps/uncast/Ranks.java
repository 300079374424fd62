/*
 * Maps a player to one of the configured rank limits. hook binds the LuckPerms service object and
 * the reflective Method handles that the lookup needs. pick then asks for the player's inherited
 * groups and their weights, and hands them to RankPick.best. When hook found nothing, pick checks
 * an explicitly set permission per rank instead, and it does the same when the user isn't loaded
 * or a reflective call throws. hook must run before pick for LuckPerms to be used, and each run of
 * hook clears the once-only runtime warning.
 */
package fyi.coolapps.uncast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Looks up the rank of a player, either through LuckPerms or, when LuckPerms is missing, through the
 * permission uncast.rank.&lt;rank&gt;.
 *
 * <p>The LuckPerms API is read reflectively. The group weight is asked per group; a group without a weight
 * counts as 0.
 */
final class Ranks {

    private final Logger log;

    // The LuckPerms calls, bound by hook().
    private Object luckPerms;
    /**
     * These handles are only used while luckPerms is non-null. A hook that fails partway may leave
     * some of them bound but untouched.
     */
    private Method getUserManager;
    private Method getUser;
    private Method getQueryOptions;
    private Method getInheritedGroups;
    private Method groupName;
    private Method groupWeight;
    /**
     * Set at the first runtime failure in pick, so later failures stay silent until the next hook.
     */
    private boolean warned;

    Ranks(Logger log) {
        this.log = log;
    }

    /** Looks for a LuckPerms service; false when there is none. */
    boolean hook() {
        // Cleared first, so a rerun that finds no LuckPerms, or fails, leaves only the permission
        // path.
        luckPerms = null;
        warned = false;
        try {
            for (Class<?> service : Bukkit.getServicesManager().getKnownServices()) {
                // The service is matched by class name, so no LuckPerms type is referenced at
                // compile time.
                if (!"net.luckperms.api.LuckPerms".equals(service.getName())) {
                    continue;
                }
                RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(service);
                if (registration == null) {
                    return false;
                }
                // The API types are resolved through the service's own class loader, and their
                // static initializers are not run.
                ClassLoader loader = service.getClassLoader();
                Class<?> userManager =
                        Class.forName("net.luckperms.api.model.user.UserManager", false, loader);
                Class<?> user =
                        Class.forName("net.luckperms.api.model.user.User", false, loader);
                Class<?> queryOptions =
                        Class.forName("net.luckperms.api.query.QueryOptions", false, loader);
                Class<?> group =
                        Class.forName("net.luckperms.api.model.group.Group", false, loader);
                getUserManager = service.getMethod("getUserManager");
                getUser = userManager.getMethod("getUser", UUID.class);
                getQueryOptions = user.getMethod("getQueryOptions");
                getInheritedGroups = user.getMethod("getInheritedGroups", queryOptions);
                groupName = group.getMethod("getName");
                groupWeight = group.getMethod("getWeight");
                // The provider is stored last, so hooked() turns true only once every Method above
                // is bound.
                luckPerms = registration.getProvider();
                return luckPerms != null;
            }
        } catch (Throwable t) {
            // LuckPerms installed but its API not as expected: the permission path stays, not a crash.
            luckPerms = null;
            log.warning(
                    "LuckPerms is installed but its API could not be read ("
                            + t
                            + "); ranks go by the permission uncast.rank.<rank>.");
        }
        return false;
    }

    boolean hooked() {
        return luckPerms != null;
    }

    /**
     * The rank limits of a player. A LuckPerms failure at runtime is reported once, and the permission path
     * is used for this call. A player on none of the ranks set up answers null.
     */
    Limits pick(Player player, Map<String, Limits> ranks) {
        // With no ranks configured there is nothing to match, so neither LuckPerms nor permissions
        // are asked.
        if (ranks.isEmpty()) {
            return null;
        }

        if (luckPerms != null) {
            try {
                Object user = getUser.invoke(getUserManager.invoke(luckPerms), player.getUniqueId());
                // A null user, for example one LuckPerms has not loaded, drops through to the
                // permission check below.
                if (user != null) {
                    Map<String, Integer> groups = new HashMap<>();
                    for (Object group :
                            (Collection<?>)
                                    getInheritedGroups.invoke(user, getQueryOptions.invoke(user))) {
                        Object weight = groupWeight.invoke(group);
                        // getWeight is expected to return an OptionalInt. An empty one, or any
                        // other kind of return, counts as weight 0.
                        int w =
                                weight instanceof OptionalInt o && o.isPresent()
                                        ? o.getAsInt()
                                        : 0;
                        groups.put(String.valueOf(groupName.invoke(group)).toLowerCase(Locale.ROOT), w);
                    }
                    // The key copy passes the map's iteration order, which settles ties. Once
                    // LuckPerms has answered, its result is final: no matching group returns null
                    // without trying permissions.
                    String rank = RankPick.best(new ArrayList<>(ranks.keySet()), groups);
                    return rank == null ? null : ranks.get(rank);
                }
            } catch (Throwable t) {
                // Warn once, and let the permission decide for this call.
                if (!warned) {
                    warned = true;
                    log.warning(
                            "Could not read a player's LuckPerms groups ("
                                    + t
                                    + "); using the permission uncast.rank.<rank> meanwhile.");
                }
            }
        }

        // Without LuckPerms data: the permission uncast.rank.<rank>.
        for (Map.Entry<String, Limits> rank : ranks.entrySet()) {
            String permission = "uncast.rank." + rank.getKey();
            // isPermissionSet requires the node to be set explicitly, so a permission granted only
            // through its default doesn't match. The first granted rank in the map's iteration
            // order wins.
            if (player.isPermissionSet(permission) && player.hasPermission(permission)) {
                return rank.getValue();
            }
        }
        return null;
    }

}
