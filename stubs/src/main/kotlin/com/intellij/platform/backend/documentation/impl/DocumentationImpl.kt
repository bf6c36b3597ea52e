// Stand-in for the IDE platform: computes the documentation of targets and follows links in it.
package com.intellij.platform.backend.documentation.impl

import com.intellij.model.Pointer
import com.intellij.openapi.application.readAction
import com.intellij.platform.backend.documentation.DocumentationResult
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.presentation.TargetPresentation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

class DocumentationRequest(val targetPointer: Pointer<out DocumentationTarget>, val presentation: TargetPresentation)

sealed class InternalLinkResult {
  object InvalidTarget : InternalLinkResult()
  object CannotResolve : InternalLinkResult()
  class Request(val request: DocumentationRequest) : InternalLinkResult()
}

fun computeDocumentationAsync(scope: CoroutineScope, targetPointer: Pointer<out DocumentationTarget>): Deferred<DocumentationResult?> =
  scope.async { readAction { targetPointer.dereference()?.computeDocumentation() } }

suspend fun handleLink(targetPointer: Pointer<out DocumentationTarget>, url: String): InternalLinkResult = readAction {
  val target = targetPointer.dereference() ?: return@readAction InternalLinkResult.InvalidTarget
  val linked = target.resolveLink(url) ?: return@readAction InternalLinkResult.CannotResolve
  InternalLinkResult.Request(DocumentationRequest(linked.createPointer(), linked.computePresentation()))
}
