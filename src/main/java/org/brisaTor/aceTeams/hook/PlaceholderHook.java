/*
 * Builds one PAPIExpansion from the plugin and forwards register and unregister calls to it, so
 * placeholder support can be started and stopped.
 */
package org.brisaTor.aceTeams.hook;

import org.brisaTor.aceTeams.AceTeams;

/**
 * Manages PlaceholderAPI integration lifecycle.
 */
public class PlaceholderHook {

    /**
     * Created once in the constructor, so every register and unregister call acts on this same
     * expansion instance.
     */
    private final PAPIExpansion expansion;

    public PlaceholderHook(AceTeams plugin) {
        this.expansion = new PAPIExpansion(plugin);
    }

    public void register() {
        expansion.register();
    }

    public void unregister() {
        expansion.unregister();
    }
}
