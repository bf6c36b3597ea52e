// Stand-in for the IDE platform: a map from keys to collections of values.
package com.intellij.util.containers;

import java.util.*;

public class MultiMap<K, V> {
  private final Map<K, Collection<V>> map = new LinkedHashMap<>();

  public static <K, V> MultiMap<K, V> createLinkedSet() { return new MultiMap<>(); }

  /**
   * Values always go into a set here, unlike the platform's default list-backed MultiMap.
   */
  public void putValue(K key, V value) { map.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(value); }

  public boolean remove(K key, V value) {
    Collection<V> values = map.get(key);
    if (values == null || !values.remove(value)) return false;
    if (values.isEmpty()) map.remove(key);
    return true;
  }

  public Set<K> keySet() { return map.keySet(); }

  public Set<Map.Entry<K, Collection<V>>> entrySet() { return map.entrySet(); }
}
