package app.segments;

import android.os.SystemClock;
import android.util.Pair;

import com.google.android.exoplayer2.source.dash.manifest.BaseUrl;
import com.google.android.exoplayer2.util.Util;

import i4.z_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Selects a candidate among those that are not currently excluded. Candidates are excluded for a
 * while by key and by priority. The selection is made by weighted random among the candidates of
 * the lowest priority, and the choice is cached per group of candidates.
 */
@Deprecated
public final class ExclusionSelector {

  private final Random random;
  private final Map<String, Long> excludedKeys;
  private final Map<Integer, Long> excludedIndexes;
  // Caches the chosen candidate for each group of (key, weight) pairs
  private final Map<List<Pair<String, Integer>>, BaseUrl> cache;


  /**
   * Creates a selector with a new random source.
   */
  public ExclusionSelector() {
    this(new Random());
  }

  ExclusionSelector(Random random) {
    cache = new HashMap<>();
    this.random = random;
    excludedKeys = new HashMap<>();
    excludedIndexes = new HashMap<>();
  }

  /**
   * Excludes a candidate, by its key and its priority, for the given duration.
   * @param variant The candidate to exclude
   * @param until The duration (in milliseconds) of the exclusion
   */
  public void exclude(BaseUrl variant, long until) {
    // The duration becomes an end time on the elapsedRealtime clock, which keeps counting through
    // sleep and ignores wall-clock changes. For example, 60000 ms at elapsed 1000 gives an end
    // time of 61000.
    until += SystemClock.elapsedRealtime();
    excludeUntil(variant.serviceLocation, until, excludedKeys);
    // A priority of Integer.MIN_VALUE is never excluded by priority; such a candidate is excluded
    // only by its key.
    if (variant.priority != Integer.MIN_VALUE) {
      excludeUntil(variant.priority, until, excludedIndexes);
    }
  }

  /**
   * Selects a candidate.
   * @param items A list of candidates
   * @return selected element, or null if no candidate is available
   */
  public BaseUrl select(List<BaseUrl> items) {
    items = filterAvailable(items);
    // With no or one available candidate there is nothing to choose between, so sorting and the
    // cache are skipped.
    if (items.size() < 2) {
      return z_2.c(items, null);
    }
    // Sort by priority, then by key
    Collections.sort(items, (a, b) -> compareCandidates(a, b));
    List<Pair<String, Integer>> groupItems = new ArrayList<>();

    // Collect the candidates that share the priority of the first one
    int defaultIndex = items.get(0).priority;
    // Because the list is sorted, this stops at the first change of priority, so the group holds
    // exactly the candidates of the lowest priority.
    for (int i = 0; ; i++) {
      if (i >= items.size() || defaultIndex != items.get(i).priority) {
        if (groupItems.size() == 1) {
          // A single candidate of that priority is returned without caching
          return items.get(0);
        } else {
          break;
        }

      }
      groupItems.add(new Pair<>(items.get(i).serviceLocation, items.get(i).weight));
    }
    // The key compares by content, so a group with the same keys and weights returns the same
    // cached choice until clear() is called.
    BaseUrl result = cache.get(groupItems);

    // No choice cached for this group yet
    if (result == null) {
      // The group is the sorted prefix, so this sublist is exactly the candidates whose pairs form
      // the key.
      result = pickWeighted(items.subList(0, groupItems.size()));
      cache.put(groupItems, result);
    }
    return result;
  }

  /**
   * Counts the distinct priorities among the candidates that are not excluded. As a side effect,
   * it drops expired exclusions.
   */
  public int countDistinctAvailable(List<BaseUrl> items) {
    Set<Integer> distinctIndexes = new HashSet<>();
    List<BaseUrl> res = filterAvailable(items);
    for (int i = 0; i < res.size(); i++) {
      distinctIndexes.add(res.get(i).priority);
    }
    return distinctIndexes.size();
  }

  /**
   * Forgets all exclusions and wipes out the cache
   */
  public void clear() {
    excludedKeys.clear();
    excludedIndexes.clear();
    cache.clear();
  }

  /**
   * Returns number of distinct priorities in a list of candidates
   * @param items A list of candidates
   * @return Number of distinct priorities in collection
   */
  public static int countDistinct(List<BaseUrl> items) {
    Set<Integer> distinctIndexes = new HashSet<>();
    for (int i = 0; i < items.size(); i++) {
      distinctIndexes.add(items.get(i).priority);
    }
    return distinctIndexes.size();
  }

  // - Internal logic

  /**
   * Orders candidates by priority, then by key.
   */
  private static int compareCandidates(BaseUrl a, BaseUrl b) {
    int res = Integer.compare(a.priority, b.priority);
    if (res == 0) {
      return a.serviceLocation.compareTo(b.serviceLocation);
    }
    return res;
  }

  /**
   * Chooses one of the given items at random, each with a chance in proportion to its weight.
   * @param items The candidates
   * @return The chosen candidate
   */
  private BaseUrl pickWeighted(List<BaseUrl> items) {
    int totalWeight = 0;
    for (int i = 0; i < items.size(); i++) {
      totalWeight += items.get(i).weight;
    }
    // The weights must sum to a positive int, because nextInt rejects a bound of zero or less. For
    // example, weights 1 and 3 give a total of 4: a value of 0 picks the first candidate, and 1 to
    // 3 pick the second.
    int value = random.nextInt(totalWeight);
    int currentWeight = 0;

    for (int i = 0; i < items.size(); i++) {
      BaseUrl item = items.get(i);
      currentWeight += item.weight;
      if (value < currentWeight) {
        return item;
      }
    }
    // Falls back to the last candidate
    return z_2.d(items);
  }

  // Drops expired exclusions and returns the candidates that are not excluded
  private List<BaseUrl> filterAvailable(List<BaseUrl> items) {
    List<BaseUrl> result = new ArrayList<>();
    long currentTimeMs = SystemClock.elapsedRealtime();

    removeExpired(currentTimeMs, excludedKeys);
    removeExpired(currentTimeMs, excludedIndexes);

    for (int i = 0; i < items.size(); i++) {
      BaseUrl item = items.get(i);
      // A candidate is unavailable if either its key or its priority is excluded.
      if (!excludedKeys.containsKey(item.serviceLocation) && !excludedIndexes.containsKey(item.priority)) {
        result.add(item);
      }
    }
    return result;
  }

  /**
   * Removes the exclusions that have ended
   * @param currentTime Current timestamp (in milliseconds)
   * @param blacklist The exclusions with their end times
   */
  private static <T> void removeExpired(long currentTime, Map<T, Long> blacklist) {
    // The expired keys are collected first and removed afterwards, so the map is not changed while
    // its entry set is being iterated.
    List<T> expired = new ArrayList<>();
    // Look for expired elements throughout whole list of exclusions
    for (Map.Entry<T, Long> entry : blacklist.entrySet()) {
      // An exclusion counts as ended at its end time itself, not after it.
      if (entry.getValue() <= currentTime) {
        expired.add(entry.getKey());
      }
    }
    // Remove all expired elements from dictionary
    for (int i = 0; i < expired.size(); i++) {
      blacklist.remove(expired.get(i));
    }
  }

  /**
   * A repeated exclusion keeps the later end time, so a shorter exclusion never cuts an existing
   * one short.
   */
  private static <T> void excludeUntil(T key, long until, Map<T, Long> blacklist) {
    blacklist.put(key, blacklist.containsKey(key)
            ? Math.max(until, Util.castNonNull(blacklist.get(key)))
            : until);
  }
}
