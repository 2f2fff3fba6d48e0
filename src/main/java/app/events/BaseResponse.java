/*
 * Abstract Event subtype exposing one static Listener whose body overrides nothing.
 */
package app.events;

import core.Event;
import core.Listener;

public abstract class BaseResponse extends Event {

    public static final Listener emptyListener = new Listener() {
    };

}
