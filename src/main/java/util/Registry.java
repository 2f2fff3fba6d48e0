/*
 * The process's one registry.
 */
package util;

public final class Registry {

    /**
     * The one instance is created when the class initializes; the private constructor prevents any
     * other.
     */
    private static final Registry INSTANCE = new Registry();

    private Registry() {
    }

    public static Registry getInstance() {
        return INSTANCE;
    }
}
