/*
 * Listener whose only state is the Config given at construction.
 */
package app.events;

import core.Listener;
import support.Config;

public final class ResponseHandler implements Listener {

    private final Config config;

    public ResponseHandler(Config config) {
        this.config = config;
    }

}
