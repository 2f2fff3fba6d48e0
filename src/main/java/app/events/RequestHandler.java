/*
 * Listener that keeps only the Config passed to its constructor.
 */
package app.events;

import core.Listener;
import support.Config;

public final class RequestHandler implements Listener {

    private final Config config;

    public RequestHandler(Config config) {
        this.config = config;
    }

}
