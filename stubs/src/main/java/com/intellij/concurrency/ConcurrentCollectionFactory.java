// Stand-in for the IDE platform: concurrent collections.
package com.intellij.concurrency;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class ConcurrentCollectionFactory {
  private ConcurrentCollectionFactory() { }

  public static <K, V> ConcurrentMap<K, V> createConcurrentMap() { return new ConcurrentHashMap<>(); }

  public static <T> Set<T> createConcurrentSet() { return ConcurrentHashMap.newKeySet(); }
}
