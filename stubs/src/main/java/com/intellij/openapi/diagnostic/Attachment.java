// Stand-in for the IDE platform: a named text attached to an error report.
package com.intellij.openapi.diagnostic;

public class Attachment {
  private final String path;
  private final String content;

  public Attachment(String path, String content) {
    this.path = path;
    this.content = content;
  }

  public String getPath() { return path; }

  public String getDisplayText() { return content; }
}
