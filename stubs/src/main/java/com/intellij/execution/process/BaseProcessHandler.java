// Stand-in for the IDE platform: a handler of a real process; reads its output and reports its exit once started.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class BaseProcessHandler<T extends Process> extends ProcessHandler {
  protected final T myProcess;
  private final String commandLine;

  public BaseProcessHandler(T process, String commandLine) {
    myProcess = process;
    this.commandLine = commandLine;
  }

  public T getProcess() { return myProcess; }

  public String getCommandLineForLog() { return commandLine; }

  /**
   * This stub never reads these options; the platform's process handler takes the reading policy
   * for its output readers from them.
   */
  protected com.intellij.util.io.BaseOutputReader.Options readerOptions() { return new com.intellij.util.io.BaseOutputReader.Options(); }

  @Override
  public void startNotify() {
    if (isStartNotified()) return;
    super.startNotify();
    Thread out = reader(myProcess.getInputStream(), ProcessOutputType.STDOUT);
    Thread err = reader(myProcess.getErrorStream(), ProcessOutputType.STDERR);
    Thread waiter = new Thread(() -> {
      try {
        int code = myProcess.waitFor();
        out.join();
        err.join();
        notifyProcessTerminated(code);
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }, "Process waiter: " + commandLine);
    waiter.setDaemon(true);
    waiter.start();
  }

  /** Hands the text on line by line, and a partial line as soon as nothing more is waiting. */
  private Thread reader(InputStream stream, Key<?> type) {
    Thread thread = new Thread(() -> {
      // Output is always decoded as UTF-8 here, while the platform's handler decodes it with its
      // own charset.
      try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
        char[] buffer = new char[8192];
        StringBuilder line = new StringBuilder();
        int n;
        while ((n = reader.read(buffer)) >= 0) {
          for (int i = 0; i < n; i++) {
            line.append(buffer[i]);
            if (buffer[i] == '\n') {
              notifyTextAvailable(line.toString(), type);
              line.setLength(0);
            }
          }
          if (line.length() > 0 && !reader.ready()) {
            notifyTextAvailable(line.toString(), type);
            line.setLength(0);
          }
        }
        if (line.length() > 0) notifyTextAvailable(line.toString(), type);
      }
      catch (IOException ignored) {
        // the stream closes when the process is killed
      }
    }, "Process output reader: " + commandLine);
    thread.setDaemon(true);
    thread.start();
    return thread;
  }

  @Override
  protected void destroyProcessImpl() { myProcess.destroy(); }

  @Override
  public OutputStream getProcessInput() { return myProcess.getOutputStream(); }
}
