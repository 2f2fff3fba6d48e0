/*
 * Abstract Event subtype offering one static, shared Listener that overrides nothing.
 */
package app.events;

import core.Event;
import core.Listener;

public abstract class BaseTask extends Event {

    public static final Listener emptyListener = new Listener() {
    };

}
