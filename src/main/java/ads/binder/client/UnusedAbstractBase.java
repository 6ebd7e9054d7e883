/*
 * An abstract class with no fields or methods.
 */
package ads.binder.client;

public abstract class UnusedAbstractBase {
}
