// Stand-in for the IDE platform: maps with weak or identity keys.
package com.intellij.util.containers;

import java.util.*;
import java.util.concurrent.ConcurrentMap;

public final class CollectionFactory {
  private CollectionFactory() { }

  public static <K, V> Map<K, V> createSmallMemoryFootprintMap() { return new HashMap<>(); }

  /**
   * The capacity and load factor are ignored in this stub; the platform passes them to the map it
   * builds.
   */
  public static <K, V> Map<K, V> createWeakIdentityMap(int initialCapacity, float loadFactor) {
    return new WeakIdentityMap<>();
  }

  public static <K, V> ConcurrentMap<K, V> createConcurrentWeakMap() { return new WeakIdentityMap<>(false); }

  public static <K, V> ConcurrentMap<K, V> createConcurrentWeakIdentityMap() { return new WeakIdentityMap<>(); }

  /** Keys are held weakly and compared by identity (or by equality); entries go when their key is collected. */
  private static final class WeakIdentityMap<K, V> extends AbstractMap<K, V> implements ConcurrentMap<K, V> {
    private final boolean identity;
    private final Map<Object, V> map = new HashMap<>();
    private final java.lang.ref.ReferenceQueue<K> queue = new java.lang.ref.ReferenceQueue<>();

    WeakIdentityMap() { this(true); }

    WeakIdentityMap(boolean identity) { this.identity = identity; }

    private final class KeyRef extends java.lang.ref.WeakReference<K> {
      private final int hash;

      KeyRef(K key, java.lang.ref.ReferenceQueue<K> queue) {
        super(key, queue);
        hash = identity ? System.identityHashCode(key) : key.hashCode();
      }

      @Override
      public int hashCode() { return hash; }

      @Override
      public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WeakIdentityMap.KeyRef)) return false;
        Object mine = get(), theirs = ((KeyRef)o).get();
        return mine != null && (identity ? mine == theirs : mine.equals(theirs));
      }
    }

    @SuppressWarnings("unchecked")
    private KeyRef ref(Object key) { return new KeyRef((K)key, null); }

    private void purge() {
      for (Object r; (r = queue.poll()) != null; ) map.remove(r);
    }

    @Override
    public synchronized V get(Object key) { purge(); return map.get(ref(key)); }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized V put(K key, V value) { purge(); return map.put(new KeyRef(key, queue), value); }

    @Override
    public synchronized V remove(Object key) { purge(); return map.remove(ref(key)); }

    @Override
    public synchronized V putIfAbsent(K key, V value) {
      V old = get(key);
      return old != null ? old : put(key, value);
    }

    @Override
    public synchronized boolean remove(Object key, Object value) { return Objects.equals(get(key), value) && remove(key) != null; }

    @Override
    public synchronized boolean replace(K key, V oldValue, V newValue) {
      if (!Objects.equals(get(key), oldValue)) return false;
      put(key, newValue);
      return true;
    }

    @Override
    public synchronized V replace(K key, V value) { return get(key) != null ? put(key, value) : null; }

    @Override
    public synchronized void clear() { map.clear(); }

    /**
     * The returned set is a snapshot of live entries here, so changes to it do not reach the map,
     * unlike the backed view that Map.entrySet specifies.
     */
    @SuppressWarnings("unchecked")
    @Override
    public synchronized Set<Entry<K, V>> entrySet() {
      purge();
      Map<K, V> live = new LinkedHashMap<>();
      map.forEach((r, v) -> { K k = ((KeyRef)r).get(); if (k != null) live.put(k, v); });
      return live.entrySet();
    }
  }
}
