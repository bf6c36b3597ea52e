/*
 * Checks how icons are turned into client models by toModel. A deferred icon is sent as its
 * placeholder image, its evaluated result arrives on shellModel.deferredIconReady under the same
 * id, and the id is listed on deferredIconsReclaimed once the host icon is garbage collected.
 * sources asks the client's loadIconSources call for the pixels the host holds for an image icon
 * model.
 */
package com.jetbrains.rdserver.ui

import com.intellij.ui.DeferredIconImpl
import com.intellij.ui.icons.CachedImageIcon
import com.jetbrains.rd.ide.model.DeferredIconCalculationResult
import com.jetbrains.rd.ide.model.DeferredIconModel
import com.jetbrains.rd.ide.model.ImageIconModel
import com.jetbrains.rd.ide.model.shellModel
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.TestHost.waitFor
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.util.Collections
import javax.imageio.ImageIO
import javax.swing.ImageIcon
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IconsTest {
  private fun sources(model: ImageIconModel) = UiClient.connection.act { it.shellModel.loadIconSources }.sync(model.id)

  @Test
  fun `a deferred icon reaches the client as a placeholder, then as its result, and is reclaimed once collected on the host`() {
    val ready = Collections.synchronizedList(mutableListOf<DeferredIconCalculationResult>())
    val reclaimed = Collections.synchronizedList(mutableListOf<Long>())
    val listening = LifetimeDefinition()
    try {
      UiClient.connection.act {
        it.shellModel.deferredIconReady.advise(listening) { r -> ready += r }
        it.shellModel.deferredIconsReclaimed.advise(listening) { ids -> reclaimed += ids.toList() }
      }
      val result = ImageIcon(BufferedImage(3, 3, BufferedImage.TYPE_INT_ARGB))
      // The placeholder is 1 by 1 and the evaluator returns the 3 by 3 result, so the two models
      // differ.
      var icon: DeferredIconImpl<String>? = DeferredIconImpl(ImageIcon(BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)), "p") { result }
      var model = icon!!.toModel() as DeferredIconModel?
      assertTrue(model!!.icon is ImageIconModel)
      val id = model.id
      // The evaluated result is matched by the id of the model first sent.
      val evaluated = waitFor("the result on the client") { ready.firstOrNull { it.id == id } }
      assertEquals(result.toModel(), evaluated.icon)
      // Once evaluated, converting the icon again yields the result's model directly instead of a
      // deferred one.
      assertEquals(result.toModel(), icon.toModel(), "an evaluated icon is sent as its result")

      // Both the icon and its model are dropped so nothing in the test keeps the host icon
      // reachable.
      icon = null
      model = null
      // A garbage collection is requested on every poll, with a longer limit of 30_000, until the
      // id is reported reclaimed.
      waitFor("the id to be reclaimed", 30_000) { System.gc(); reclaimed.takeIf { id in it } }
    }
    finally {
      listening.terminate()
    }
  }

  @Test
  fun `the client gets the pixels of icons loaded from a resource or kept on the host, and none of others`() {
    val file = Files.createTempFile("icon", ".png").also { ImageIO.write(BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB), "png", it.toFile()) }
    assertNotNull(sources(CachedImageIcon(file.toUri().toURL()).toModel() as ImageIconModel))
    assertNotNull(sources(CachedImageIcon(null).toModel() as ImageIconModel))
    // An ImageIcon over an in-memory image has no source the client can load, so no pixels are
    // returned.
    assertNull(sources(ImageIcon(BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB)).toModel() as ImageIconModel))
  }
}
