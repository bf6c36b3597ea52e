package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.KeyboardGestureAction
import com.intellij.openapi.actionSystem.KeyboardModifierGestureShortcut
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.Shortcut
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.ide.model.ActionBehaviourSpecificationModel
import com.jetbrains.rd.ide.model.KeyStrokeModel
import com.jetbrains.rd.ide.model.KeyboardGestureActionModifierType
import com.jetbrains.rd.ide.model.KeyboardModifierGestureShortcutModel
import com.jetbrains.rd.ide.model.KeyboardShortcutModel
import com.jetbrains.rd.ide.model.ShortcutModel

import javax.swing.KeyStroke

private val LOG: Logger = Logger.getInstance(BackendActionConverter::class.java)

/**
 * Converts a shortcut to its protocol model; only keyboard and keyboard-modifier-gesture shortcuts
 * are sent, any other kind (mouse and so on) yields null and callers must skip it.
 */
fun Shortcut.toProtocol(): ShortcutModel? {
  // The gesture case is checked before the plain keyboard case so a gesture shortcut never falls
  // into the keyboard branch if it shares a supertype.
  return when (this) {
    is KeyboardModifierGestureShortcut -> KeyboardModifierGestureShortcutModel(stroke.toProtocol(), type.toProtocol())
    is KeyboardShortcut -> KeyboardShortcutModel(firstKeyStroke.toProtocol(), secondKeyStroke?.toProtocol())
    else                -> null
  }
}

/**
 * Exhaustive over both modifier types, so adding a new type on the platform side makes this fail
 * to compile rather than silently map.
 */
private fun KeyboardGestureAction.ModifierType.toProtocol(): KeyboardGestureActionModifierType = when (this) {
  KeyboardGestureAction.ModifierType.dblClick -> KeyboardGestureActionModifierType.DOUBLE_CLICK
  KeyboardGestureAction.ModifierType.hold     -> KeyboardGestureActionModifierType.HOLD
}

/**
 * Copies the raw key char, key code, modifier mask and release flag as-is, so the receiving side
 * can rebuild an equal KeyStroke.
 */
private fun KeyStroke.toProtocol(): KeyStrokeModel = KeyStrokeModel(keyChar, keyCode, modifiers, isOnKeyRelease)

/**
 * A null behavior maps to null, leaving it to the receiver to apply its default; every other value
 * maps one-to-one by name.
 */
fun ActionRemoteBehavior?.toModel(): ActionBehaviourSpecificationModel? {
  return when (this) {
    null -> null
    ActionRemoteBehavior.FrontendOnly -> ActionBehaviourSpecificationModel.FrontendOnly
    ActionRemoteBehavior.FrontendThenBackend -> ActionBehaviourSpecificationModel.FrontendThenBackend
    ActionRemoteBehavior.FrontendOtherwiseBackend -> ActionBehaviourSpecificationModel.FrontendOtherwiseBackend
    ActionRemoteBehavior.BackendOnly -> ActionBehaviourSpecificationModel.BackendOnly
    ActionRemoteBehavior.BackendThenFrontend -> ActionBehaviourSpecificationModel.BackendThenFrontend
    ActionRemoteBehavior.Duplicated -> ActionBehaviourSpecificationModel.Duplicated
    ActionRemoteBehavior.Disabled -> ActionBehaviourSpecificationModel.Disabled
  }
}
