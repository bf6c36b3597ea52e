/*
 * Wraps JPanelConverter.convertPanel as a callable that takes three arguments and is bound to a
 * receiver. It carries the method's name and JVM signature as reflective metadata.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime

import javax.swing.JPanel

import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

internal class JPanelConvertFunction(
  receiver: Any?
) : FunctionReferenceImpl(3, receiver, JPanelConverter::class.java, "convertPanel", "convertPanel(Ljavax/swing/JPanel;Lcom/jetbrains/rdserver/ui/converters/TrackOptions;Lcom/jetbrains/rd/util/lifetime/Lifetime;)Lcom/jetbrains/ide/model/uiautomation/BeControl;", 0), Function3<JPanel, TrackOptions, Lifetime, BeControl> {
  /**
   * The receiver must be a JPanelConverter; any other object makes this cast throw
   * ClassCastException.
   */
  override fun invoke(p0: JPanel, p1: TrackOptions, p2: Lifetime): BeControl {
    return (this.receiver as JPanelConverter).convertPanel(p0, p1, p2)
  }
}
