/*
 * Listener holding final references to the Config, Factory, Provider and ResponseHandler passed
 * in, plus the Registry from Registry.getInstance().
 */
package app.events;

import core.Factory;
import core.Listener;
import support.Config;
import support.Provider;
import util.Registry;

public final class ServiceBinder implements Listener {

    /**
     * Field initializers run before the constructor body, so this is fetched as each instance is
     * built.
     */
    private final Registry registry = Registry.getInstance();
    private final Config config;
    private final Factory factory;
    private final Provider provider;
    private final ResponseHandler handler;

    public ServiceBinder(Config config, Factory factory, Provider provider, ResponseHandler handler) {
        this.config = config;
        this.factory = factory;
        this.provider = provider;
        this.handler = handler;
    }

}
