// Stand-in for the IDE platform: an extension that may refuse edits of a document.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.extensions.ExtensionPointName;

public abstract class DocumentWriteAccessGuard {
  public static final ExtensionPointName<DocumentWriteAccessGuard> EP_NAME =
    new ExtensionPointName<>("com.intellij.documentWriteAccessGuard", DocumentWriteAccessGuard.class);

  public abstract Result isWritable(Document document);

  protected static Result success() { return new Result(true, null); }

  protected static Result fail(String failureReason) { return new Result(false, failureReason); }

  public static final class Result {
    private final boolean success;
    private final String failureReason;

    private Result(boolean success, String failureReason) {
      this.success = success;
      this.failureReason = failureReason;
    }

    public boolean isSuccess() { return success; }

    public String getFailureReason() { return failureReason; }
  }
}
