/*
 * Base of the app's events.
 */
package core;

public abstract class Event {
}
