// Stand-in for the IDE platform: a logging category that writes to standard error.
package com.intellij.openapi.diagnostic;

import java.io.PrintStream;

/**
 * Every message goes to standard error. Debug and trace logging are switched on for all categories
 * at once by the idea.log.debug and idea.log.trace system properties, whereas the platform sets
 * levels per category.
 */
public class Logger {
  private static final boolean DEBUG = Boolean.getBoolean("idea.log.debug");
  private static final boolean TRACE = Boolean.getBoolean("idea.log.trace");
  private final String category;

  protected Logger(String category) { this.category = category; }

  public static Logger getInstance(Class<?> cl) { return new Logger("#" + cl.getName()); }

  public static Logger getInstance(String category) { return new Logger(category); }

  public boolean isDebugEnabled() { return DEBUG || TRACE; }

  public boolean isTraceEnabled() { return TRACE; }

  private void log(String level, String message, Throwable t) {
    PrintStream out = System.err;
    synchronized (out) {
      out.println(level + " " + category + " - " + message);
      if (t != null) t.printStackTrace(out);
    }
  }

  public void trace(String message) { if (isTraceEnabled()) log("TRACE", message, null); }

  public void trace(Throwable t) { if (isTraceEnabled()) log("TRACE", String.valueOf(t), t); }

  public void debug(String message) { if (isDebugEnabled()) log("DEBUG", message, null); }

  public void debug(Throwable t) { if (isDebugEnabled()) log("DEBUG", String.valueOf(t), t); }

  public void debug(String message, Throwable t) { if (isDebugEnabled()) log("DEBUG", message, t); }

  public void info(String message) { log("INFO", message, null); }

  public void info(String message, Throwable t) { log("INFO", message, t); }

  public void info(Throwable t) { log("INFO", String.valueOf(t), t); }

  public void warn(String message) { log("WARN", message, null); }

  public void warn(Throwable t) { log("WARN", String.valueOf(t), t); }

  public void warn(String message, Throwable t) { log("WARN", message, t); }

  public void error(String message) { log("ERROR", message, null); }

  public void error(Throwable t) { log("ERROR", String.valueOf(t), t); }

  public void error(String message, Throwable t) { log("ERROR", message, t); }

  public void error(String message, Throwable t, String... details) { log("ERROR", message + " " + String.join("\n", details), t); }

  public void error(String message, String... details) { log("ERROR", message + " " + String.join("\n", details), null); }

  /**
   * The attachments are dropped here, whereas the platform's Logger sends them along with the
   * error report.
   */
  public void error(String message, Throwable t, Attachment... attachments) { log("ERROR", message, t); }

  public void error(String message, Attachment... attachments) { log("ERROR", message, null); }

  public boolean assertTrue(boolean value) { return assertTrue(value, "Assertion failed"); }

  public boolean assertTrue(boolean value, Object message) {
    if (!value) error(String.valueOf(message));
    return value;
  }
}
