package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.util.registry.Registry

private const val supportedEditorsList = "rd.server.supported.editors"

fun isEditorProviderEnabledInRegistry(provider: FileEditorProvider): Boolean {
  // Semicolon-separated editor type ids, as in "a;b". "*" enables every provider.
  val supportedEditors =
    Registry.get(supportedEditorsList).asString().split(";")
  return (supportedEditors.contains("*")
          || supportedEditors.contains(provider.editorTypeId))
}
