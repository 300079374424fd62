/* Stand-in for ChatShield's API (another plugin), written from Uncast's calls. */
package fyi.coolapps.chatshield.api;

import java.util.Map;
import java.util.UUID;
import org.bukkit.Bukkit;

/** ChatShield's staff alerts: the stand-in prints the English text and takes the alert. */
public final class ChatShieldApi {
    private ChatShieldApi() { }

    public static boolean staffAlert(String source, UUID owner, String name, Map<String, String> text) {
        Bukkit.getServer().print("[ChatShield] staff alert from " + source + ": " + text.get("en"));
        return true;
    }
}
