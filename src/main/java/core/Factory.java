/*
 * Makes the objects a ServiceBinder binds.
 */
package core;

public interface Factory {
}
