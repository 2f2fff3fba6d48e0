/*
 * Settings handed to the event handlers.
 */
package support;

public class Config {
}
