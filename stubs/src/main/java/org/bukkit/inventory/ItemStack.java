/* Stand-in for the Bukkit API, written from Uncast's calls. */
package org.bukkit.inventory;

import org.bukkit.Material;

/** An item; only its type matters here. */
public class ItemStack {
    private final Material type;

    public ItemStack(Material type) { this.type = type; }
    public Material getType() { return type; }
}
