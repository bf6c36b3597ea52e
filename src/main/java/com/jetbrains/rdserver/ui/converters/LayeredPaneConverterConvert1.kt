/*
 * Wraps LayeredPaneConverter.convertLayeredPane, bound to a given receiver, as a three-argument
 * function of pane, track options and lifetime. This lets the method be passed wherever a
 * Function3 producing a BeControl is expected.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JLayeredPane
import kotlin.jvm.internal.FunctionReferenceImpl

internal class LayeredPaneConverterConvert1(receiver: Any?) : FunctionReferenceImpl(
  3, receiver, LayeredPaneConverter::class.java, "convertLayeredPane", "convertLayeredPane(Ljavax/swing/JLayeredPane;Lcom/jetbrains/rdserver/ui/converters/TrackOptions;Lcom/jetbrains/rd/util/lifetime/Lifetime;)Lcom/jetbrains/ide/model/uiautomation/BeControl;", 0
), Function3<JLayeredPane, TrackOptions, Lifetime, BeControl> {
  /**
   * The stored receiver is cast to LayeredPaneConverter. A receiver of another type fails here
   * with a ClassCastException.
   */
  override fun invoke(p0: JLayeredPane, p1: TrackOptions, p2: Lifetime): BeControl {
    return (this.receiver as LayeredPaneConverter).convertLayeredPane(p0, p1, p2)
  }
}
