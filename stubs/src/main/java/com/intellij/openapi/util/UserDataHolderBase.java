// Stand-in for the IDE platform: a thread-safe user data map.
package com.intellij.openapi.util;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class UserDataHolderBase implements UserDataHolderEx {
  private final ConcurrentHashMap<Key<?>, Object> userData = new ConcurrentHashMap<>();

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getUserData(Key<T> key) { return (T)userData.get(key); }

  @Override
  public <T> void putUserData(Key<T> key, T value) {
    if (value == null) userData.remove(key); else userData.put(key, value);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T putUserDataIfAbsent(Key<T> key, T value) {
    Object old = userData.putIfAbsent(key, value);
    return old == null ? value : (T)old;
  }

  @Override
  public <T> boolean replace(Key<T> key, T oldValue, T newValue) {
    synchronized (userData) {
      if (!Objects.equals(userData.get(key), oldValue)) return false;
      putUserData(key, newValue);
      return true;
    }
  }
}
