// Stand-in for the IDE platform: a file chooser descriptor for browse fields, with how a path shows as text and back.
package com.intellij.openapi.ui

import com.intellij.openapi.fileChooser.FileChooserDescriptor

class BrowseFolderDescriptor private constructor() {
  companion object {
    private val pathToText = java.util.WeakHashMap<FileChooserDescriptor, (String) -> String>()
    private val textToPath = java.util.WeakHashMap<FileChooserDescriptor, (String) -> String>()

    fun <T : FileChooserDescriptor> T.withPathToTextConvertor(convertor: (String) -> String): T = apply { synchronized(pathToText) { pathToText[this] = convertor } }

    fun <T : FileChooserDescriptor> T.withTextToPathConvertor(convertor: (String) -> String): T = apply { synchronized(textToPath) { textToPath[this] = convertor } }

    /** The path as shown in the field. */
    fun FileChooserDescriptor.convertPathToText(path: String): String = synchronized(pathToText) { pathToText[this] }?.invoke(path) ?: path

    /** The path that the field's text stands for. */
    fun FileChooserDescriptor.convertTextToPath(text: String): String = synchronized(textToPath) { textToPath[this] }?.invoke(text) ?: text
  }
}
