// Stand-in for the IDE platform: the documentation targets at a place of an editor, as the language support finds them.
package com.intellij.lang.documentation.ide.actions

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.platform.backend.documentation.DocumentationTarget
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** The targets the language support found in each document, by their ranges. */
object EditorDocumentationTargets {
  private val byDocument = ConcurrentHashMap<Document, MutableList<Pair<TextRange, DocumentationTarget>>>()

  fun add(document: Document, range: TextRange, target: DocumentationTarget) {
    byDocument.computeIfAbsent(document) { CopyOnWriteArrayList() }.add(range to target)
  }

  fun at(document: Document, offset: Int): List<DocumentationTarget> =
    byDocument[document].orEmpty().filter { it.first.containsOffset(offset) }.map { it.second }
}

fun targetsFromEditor(project: Project, editor: Editor, offset: Int): List<DocumentationTarget>? =
  EditorDocumentationTargets.at(editor.document, offset)
