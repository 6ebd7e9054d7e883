/*
 * Throws IllegalStateException, with no message, when the given condition is false.
 */
package ads.binder.client;

public abstract class Preconditions {
    public static void checkState(boolean condition) {
        if (!condition) {
            throw new IllegalStateException();
        }
    }
}
