// Stand-in for the IDE platform: runs the read action of a parameter info update off the EDT and hands its result on on the EDT.
package com.intellij.codeInsight.hint;

import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.NonBlockingReadAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.util.concurrency.AppExecutorUtil;
import java.util.function.Consumer;

public final class ParameterInfoTaskRunnerUtil {
  private ParameterInfoTaskRunnerUtil() { }

  public static <T> void runTask(Project project, NonBlockingReadAction<T> action, Consumer<? super T> continuationConsumer,
                                 String progressTitle, Editor editor) {
    // progressTitle and editor go unused here, while the platform uses them to show progress in
    // the editor.
    action.finishOnUiThread(ModalityState.defaultModalityState(), continuationConsumer)
      .submit(AppExecutorUtil.getAppExecutorService());
  }
}
