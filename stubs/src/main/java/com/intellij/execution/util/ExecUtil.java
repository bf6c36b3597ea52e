// Stand-in for the IDE platform: runs a command line to its end and captures its output.
package com.intellij.execution.util;

import com.intellij.execution.CantRunException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public final class ExecUtil {
  private ExecUtil() { }

  /** The exit code is -1 when the process did not end within the timeout and was killed. */
  public static ProcessOutput execAndGetOutput(GeneralCommandLine commandLine, int timeoutMs) throws CantRunException {
    Process process = commandLine.createProcess();
    CompletableFuture<String> stdout = CompletableFuture.supplyAsync(() -> drain(process.getInputStream()));
    // Standard error is read only so that the process cannot block on a full pipe, and is then
    // dropped, whereas the platform's ProcessOutput keeps it as stderr.
    CompletableFuture.runAsync(() -> drain(process.getErrorStream()));
    try {
      boolean finished = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
      if (!finished) {
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
        process.waitFor();
      }
      return new ProcessOutput(stdout.join(), finished ? process.exitValue() : -1);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      process.destroyForcibly();
      throw new CantRunException("Interrupted while running " + commandLine, e);
    }
  }

  private static String drain(InputStream stream) {
    try (stream) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      stream.transferTo(bytes);
      return bytes.toString(StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      return "";
    }
  }
}
