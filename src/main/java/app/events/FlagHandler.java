/*
 * Listener that only stores a Config and a package-visible enabled flag, both fixed at
 * construction.
 */
package app.events;

import core.Listener;
import support.Config;

public final class FlagHandler implements Listener {

    private final Config config;
    final boolean enabled;

    public FlagHandler(Config config, boolean enabled) {
        this.config = config;
        this.enabled = enabled;
    }

}
