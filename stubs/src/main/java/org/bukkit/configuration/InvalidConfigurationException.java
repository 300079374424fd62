/* Stand-in for the Bukkit API, written from Uncast's calls. */
package org.bukkit.configuration;

/** A configuration file that is not valid YAML, or not a map at its top. */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message, Throwable cause) { super(message, cause); }
}
