/*
 * Joins the BaseSupplier and ValueProvider contracts, exposing the value through get().
 */
package valuesource;

import provider.ValueProvider;

public interface ValueSupplier<V> extends BaseSupplier<V>, ValueProvider<V> {
    V get();
}
