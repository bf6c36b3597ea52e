// Stand-in for the IDE platform: a map from ints to objects.
package com.intellij.util.containers;

public interface IntObjectMap<V> {
  V get(int key);

  V put(int key, V value);
}
