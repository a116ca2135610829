/*
 * Wraps the team placeholder expansion so the plugin can register it with PlaceholderAPI on enable
 * and unregister it on disable.
 */
package org.brisator.aceteams.core;

import org.brisaTor.aceTeams.AceTeams;

public class PlaceholderHook {

    private final TeamPlaceholderExpansion expansion;

    public PlaceholderHook(AceTeams plugin) {
        this.expansion = new TeamPlaceholderExpansion(plugin);
    }

    public void enable() {
        this.expansion.register();
    }

    public void disable() {
        this.expansion.unregister();
    }
}
