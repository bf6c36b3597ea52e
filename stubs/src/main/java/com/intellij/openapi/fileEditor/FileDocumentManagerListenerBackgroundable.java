// Stand-in for the IDE platform: a file document listener that may be called off the event dispatch thread.
package com.intellij.openapi.fileEditor;

public interface FileDocumentManagerListenerBackgroundable extends FileDocumentManagerListener { }
