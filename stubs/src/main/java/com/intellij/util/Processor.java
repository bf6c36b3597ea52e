// Stand-in for the IDE platform: processes a value; false stops the processing.
package com.intellij.util;

@FunctionalInterface
public interface Processor<T> {
  boolean process(T t);
}
