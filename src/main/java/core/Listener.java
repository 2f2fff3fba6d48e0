/*
 * Receives events; it declares no methods, so an empty implementation keeps its defaults.
 */
package core;

public interface Listener {
}
