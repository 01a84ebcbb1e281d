package i4;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.RandomAccess;

public final class z_2
{


    /**
     * True if any element satisfies the predicate; the scan is delegated to the iterator helper.
     */
    public static <T> boolean a( Iterable<T> xs, Predicate<? super T> predicate ) {
        return Iterators.any( xs.iterator(), predicate );
    }

    /**
     * Collections are returned as they are; any other iterable is drained through its iterator
     * into a new collection.
     */
    private static <E> Collection<E> b(Iterable<E> iterable) {
        return iterable instanceof Collection ? (Collection) iterable : Lists.newArrayList( iterable.iterator() );
    }

    /**
     * Returns a value taken from the iterator, or default_ when the helper finds nothing to
     * return.
     */
    public static <T> T c( Iterable<? extends T> iterable, T default_) {
        return Iterators.getNext(iterable.iterator(), default_);
    }

    /** Returns the last element of {@code iterable}.
     * 
     * @param iterable
     *            the Iterable to get the last element of
     * @return the last element of {@code iterable}
     * @throws NoSuchElementException
     *             if the iterable is empty */
    public static <T> T d(Iterable<T> iterable) {
	// Lists are read by index so the last element is reached without walking every element.
	if (iterable instanceof List) {
            List<T> list = (List) iterable;
	    // An empty list must throw here, because f would otherwise call get(-1).
	    if (list.isEmpty()) {
		throw new NoSuchElementException();
	    }
    	    return f( list );
	}
	return  Iterators.getLast(iterable.iterator());
    }

    /** Returns the last element of {@code iterable} or the {@code defaultValue} if the iterable is
     * empty.
     * 
     * @param iterable
     *            the Iterable to get the last element of
     * @param defaultValue
     *            the value to return if {@code iterable} is empty
     * @return the last element of {@code iterable} or the default value */
    public static <T> T e(Iterable<? extends T> iterable, T defaultValue) {
        // The emptiness check comes before the List branch so f is never called on an empty list.
        if (iterable instanceof Collection) {
	    Collection<? extends T> collection = (Collection) iterable;
	    if (collection.isEmpty()) {
		return defaultValue;
	    }
            if (iterable instanceof List) {
                List<? extends T> list = (List<? extends T>) iterable;
                return f(list);
    	    }
	}

	return Iterators.getLast(iterable.iterator(), defaultValue);
    }

    /**
     * Precondition: the list is not empty; callers check this before calling.
     */
    private static <T> T f(List<T> list) {
	return list.get(list.size() - 1);
    }

    /** Removes, from an iterable, every element that satisfies the provided predicate.
     * 
     * @param removeFrom
     *            the iterable to (potentially) remove elements from
     * @param predicate
     *            a predicate that determines whether an element should be removed
     * @return {@code true} if any elements were removed from the iterable */
    public static <T> boolean g(Iterable<T> removeFrom, Predicate<? super T> predicate) {
        // In-place compaction is used only for random-access lists, where get and set by index are
        // cheap; other iterables are handled through their iterator.
        if (removeFrom instanceof RandomAccess && removeFrom instanceof List) {
            return h((List) removeFrom, Preconditions.checkNotNull( predicate ));
	}
	return Iterators.removeIf(removeFrom.iterator(), predicate);
    }

    /**
     * Kept elements are shifted down over removed ones, then the tail is cut in one subList clear.
     * For example [a,X,b,X,c] with X removed becomes [a,b,c] and the method returns true.
     */
    private static <T> boolean h(List<T> list, Predicate<? super T> predicate) {
	// Elements that are kept are moved down to index "to".
	int from = 0;
        int to = 0;
        for ( ; from < list.size(); from++ ) {
	    T element = list.get(from);
	    if ( !predicate.apply( element )) {
                // When from equals to, no element has been removed yet, so the write is skipped.
                if ( from > to ) {
                    try {
		        // If the list rejects set, this path switches to removal by index. Slots below
		        // "to" already hold kept elements.
		        list.set(to, element);
	            } catch (UnsupportedOperationException e) {
		        i(list, predicate, to, from);
	                return true;
                    } catch (IllegalArgumentException e) {
		        i(list, predicate, to, from);
	                return true;
	            }
                }

		to++;
	    }
	}

	// Everything from index "to" to the end is to be removed.
        list.subList( to, list.size() ).clear();
	// Anything was removed exactly when some scanned element was skipped.
	return from != to;
    }

    /**
     * Here the parameters are named the other way round: "from" is the caller's write index and
     * "to" is its read index. Working from the end keeps the lower indices valid while removing.
     */
    private static <T> void i( List<T> list, Predicate<? super T> predicate, int from, int to) {
                    // Used when the list does not support set().
                    for (int i = list.size() - 1; i > to; i--)
                        if ( predicate.apply(list.get(i)) )
                            list.remove(i);

                    // Slots between the write index and the read index are cleared without testing
                    // the predicate. They hold elements that were already rejected or already
                    // copied down.
                    for (int i = to - 1; i >= from; i--)
                        list.remove(i);
    }

    /**
     * Every element is copied into a new array, going through the Collection form when needed.
     */
    static Object[] j(Iterable<?> iterable) {
	return b( iterable ).toArray();
    }
}
