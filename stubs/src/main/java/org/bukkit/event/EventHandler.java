/* Stand-in for the Bukkit API, written from Uncast's calls. */
package org.bukkit.event;

import java.lang.annotation.*;

/** Marks a public one-event method of a Listener; ignoreCancelled skips events already cancelled. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {
    EventPriority priority() default EventPriority.NORMAL;

    boolean ignoreCancelled() default false;
}
