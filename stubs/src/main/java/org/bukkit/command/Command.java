/* Stand-in for the Bukkit API, written from Uncast's calls. */
package org.bukkit.command;

/** A command, known by its name. */
public class Command {
    private final String name;

    public Command(String name) { this.name = name; }
    public String getName() { return name; }
}
