/*
 * Abstract Event subtype with one shared static Listener overriding nothing.
 */
package app.events;

import core.Event;
import core.Listener;

public abstract class BaseRequest extends Event {

    public static final Listener emptyListener = new Listener() {
    };

}
