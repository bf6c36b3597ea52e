// Stand-in for the IDE platform: collections with weak or soft references, and concurrent ones.
package com.intellij.util.containers;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ContainerUtil {
  private ContainerUtil() { }

  public static <T> List<T> createConcurrentList() { return new CopyOnWriteArrayList<>(); }

  /** Adds [element]; it is removed again when [parentDisposable] is disposed. */
  public static <T> void add(T element, Collection<T> result, com.intellij.openapi.Disposable parentDisposable) {
    result.add(element);
    com.intellij.openapi.util.Disposer.register(parentDisposable, () -> result.remove(element));
  }

  public static <T> Set<T> createWeakSet() { return Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>())); }

  /** Values are held softly and dropped once collected. */
  public static <K, V> ConcurrentMap<K, V> createConcurrentSoftValueMap() { return new ReferenceValueMap<>(); }

  /** Keys and values are held softly; here keys are held weakly and values softly. */
  public static <K, V> Map<K, V> createSoftKeySoftValueMap() { return Collections.synchronizedMap(new WeakHashMap<>()); }

  public static <V> IntObjectMap<V> createIntKeyWeakValueMap() {
    return new IntObjectMap<V>() {
      private final Map<Integer, WeakReference<V>> map = new HashMap<>();

      @Override
      public synchronized V get(int key) {
        WeakReference<V> ref = map.get(key);
        return ref == null ? null : ref.get();
      }

      @Override
      public synchronized V put(int key, V value) {
        WeakReference<V> old = map.put(key, new WeakReference<>(value));
        return old == null ? null : old.get();
      }
    };
  }

  private static final class ReferenceValueMap<K, V> extends AbstractMap<K, V> implements ConcurrentMap<K, V> {
    private final ConcurrentHashMap<K, SoftReference<V>> map = new ConcurrentHashMap<>();

    @Override
    public V get(Object key) {
      SoftReference<V> ref = map.get(key);
      return ref == null ? null : ref.get();
    }

    @Override
    public V put(K key, V value) {
      SoftReference<V> old = map.put(key, new SoftReference<>(value));
      return old == null ? null : old.get();
    }

    @Override
    public V remove(Object key) {
      SoftReference<V> old = map.remove(key);
      return old == null ? null : old.get();
    }

    @Override
    public V putIfAbsent(K key, V value) {
      V old = get(key);
      return old != null ? old : put(key, value);
    }

    @Override
    public boolean remove(Object key, Object value) { return Objects.equals(get(key), value) && remove(key) != null; }

    @Override
    public boolean replace(K key, V oldValue, V newValue) {
      if (!Objects.equals(get(key), oldValue)) return false;
      put(key, newValue);
      return true;
    }

    @Override
    public V replace(K key, V value) { return containsKey(key) ? put(key, value) : null; }

    /**
     * The returned set is a snapshot of entries whose values are still reachable, so changes to it
     * do not reach the map, unlike the backed view that Map.entrySet specifies.
     */
    @Override
    public Set<Entry<K, V>> entrySet() {
      Map<K, V> live = new HashMap<>();
      map.forEach((k, ref) -> { V v = ref.get(); if (v != null) live.put(k, v); });
      return live.entrySet();
    }
  }
}
