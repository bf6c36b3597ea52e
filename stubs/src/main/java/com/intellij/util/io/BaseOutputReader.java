// Stand-in for the IDE platform: reads the output of a process; its options say how eagerly.
package com.intellij.util.io;

public abstract class BaseOutputReader {
  /** How output is read. The stand-in process handlers hand text on as soon as it arrives, whatever the options. */
  public static class Options {
    public static Options forMostlySilentProcess() { return new Options(); }
  }
}
