// Stand-in for the IDE platform: the decompilers registered for binary file types (filetype.decompiler extensions, by filetype name).
package com.intellij.openapi.fileTypes;

import com.intellij.serviceContainer.PluginXml;
import org.w3c.dom.Element;

public final class BinaryFileTypeDecompilers {
  private static final BinaryFileTypeDecompilers instance = new BinaryFileTypeDecompilers();

  private BinaryFileTypeDecompilers() { }

  public static BinaryFileTypeDecompilers getInstance() { return instance; }

  public BinaryFileDecompiler forFileType(FileType fileType) {
    for (Element e : PluginXml.getInstance().getExtensionElements("com.intellij.filetype.decompiler")) {
      if (fileType.getName().equals(e.getAttribute("filetype"))) return (BinaryFileDecompiler)PluginXml.instantiate(PluginXml.implementationClassName(e));
    }
    return null;
  }
}
