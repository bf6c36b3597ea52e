/*
 * Converts backend editor values into the forms sent to clients: text attribute keys become
 * registered key models, gutter line marker positions map one to one onto protocol positions, and
 * heavy-process latch types become plain strings.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.LineMarkerRendererEx
import com.intellij.openapi.options.colors.ColorSettingsPage
import com.intellij.util.io.storage.HeavyProcessLatch
import com.jetbrains.ide.model.highlighterRegistration.TextAttributesKeyModel
import com.jetbrains.rd.ide.model.LineMarkerPosition

/**
 * The model is looked up through BackendHighlighterRegistrationsHost, not built from the key's own
 * fields here.
 */
fun TextAttributesKey.toModel(): TextAttributesKeyModel = BackendHighlighterRegistrationsHost.getTextAttributesKeyModel(this)

/**
 * The when has no else branch, so adding a Position constant stops compilation until it is mapped
 * here.
 */
fun toModel(position: LineMarkerRendererEx.Position): LineMarkerPosition = when (position) {
  LineMarkerRendererEx.Position.LEFT -> LineMarkerPosition.LEFT
  LineMarkerRendererEx.Position.RIGHT -> LineMarkerPosition.RIGHT
  LineMarkerRendererEx.Position.CUSTOM -> LineMarkerPosition.CUSTOM
}

/**
 * The constant's name is sent as a plain string, so renaming a Type constant changes what clients
 * receive.
 */
fun toModel(type: HeavyProcessLatch.Type): String = type.name

/** The place of a colour settings page among the registered pages: pages are shown in the order they were registered. */
fun getPriority(page: ColorSettingsPage): Int = ColorSettingsPage.EP_NAME.extensionList.indexOf(page)
