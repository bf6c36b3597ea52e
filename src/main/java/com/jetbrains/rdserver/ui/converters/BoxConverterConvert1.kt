/*
 * Wraps BoxConverter.convertPanel as a three-argument function bound to a receiver. This lets
 * convertPanel be passed wherever a Function3 of Box, TrackOptions and Lifetime returning
 * BeControl is expected.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.Box
import kotlin.jvm.internal.FunctionReferenceImpl

/* synthetic class */ internal class BoxConverterConvert1(receiver: Any?) : FunctionReferenceImpl(/* arity = */ 3, /* receiver = */ receiver, /* owner = */ BoxConverter::class.java, /* name = */ "convertPanel", /* signature = */ "convertPanel(Ljavax/swing/Box;Lcom/jetbrains/rdserver/ui/converters/TrackOptions;Lcom/jetbrains/rd/util/lifetime/Lifetime;)Lcom/jetbrains/ide/model/uiautomation/BeControl;", /* flags = */ 0), Function3<Box, TrackOptions, Lifetime, BeControl> {
  /**
   * The stored receiver is cast to BoxConverter on every call, so a receiver of any other type
   * fails here with ClassCastException.
   */
  override operator fun invoke(box: Box, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    return (this.receiver as BoxConverter).convertPanel(box, trackOptions, lifetime)
  }
}
