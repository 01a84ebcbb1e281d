package provider;

/** Provides a value of type V; joined with BaseSupplier by valuesource.ValueSupplier. */
public interface ValueProvider<V> { V get(); }
