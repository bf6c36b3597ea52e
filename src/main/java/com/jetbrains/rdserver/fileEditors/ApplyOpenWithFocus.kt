/*
 * Sets the composite model's openWithFocus property to the given request, replacing any previous
 * value.
 */
package com.jetbrains.rdserver.fileEditors

import com.jetbrains.rd.ide.model.FileEditorCompositeModel
import com.jetbrains.rd.ide.model.OpenWithFocusRequest

internal fun applyOpenWithFocus(model: FileEditorCompositeModel, openRequest: OpenWithFocusRequest) {
  model.openWithFocus.set(openRequest)
}
