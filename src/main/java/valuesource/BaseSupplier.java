package valuesource;

/** Supplies a value of type V; joined with ValueProvider by ValueSupplier. */
public interface BaseSupplier<V> { V get(); }
