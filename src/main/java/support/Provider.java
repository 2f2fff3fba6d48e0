/*
 * Supplies what a ServiceBinder binds.
 */
package support;

public interface Provider {
}
