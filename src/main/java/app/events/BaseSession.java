/*
 * Abstract Event subtype holding a shared static Listener that overrides nothing.
 */
package app.events;

import core.Event;
import core.Listener;

public abstract class BaseSession extends Event {

    public static final Listener emptyListener = new Listener() {
    };

}
