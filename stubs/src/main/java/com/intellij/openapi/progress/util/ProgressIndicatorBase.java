// Stand-in for the IDE platform: a progress indicator that keeps its state.
package com.intellij.openapi.progress.util;

import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;

/**
 * Only text and cancellation are kept; the platform's indicator also tracks fraction.
 */
public class ProgressIndicatorBase implements ProgressIndicator {
  private volatile String text = "";
  private volatile boolean canceled;

  @Override
  public String getText() { return text; }

  @Override
  public void setText(String text) { this.text = text; }

  @Override
  public void cancel() { canceled = true; }

  @Override
  public boolean isCanceled() { return canceled; }

  @Override
  public void checkCanceled() {
    if (canceled) throw new ProcessCanceledException();
  }
}
