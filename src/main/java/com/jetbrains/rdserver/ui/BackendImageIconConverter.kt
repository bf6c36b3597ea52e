/*
 * Gives remote clients the image sources for icons sent as ImageIconModel. When a model is
 * created, the converter hands the icon to an application service. The service caches it by
 * identity unless a local lookup already resolves that id to a CachedImageIcon with a URL. For
 * each ShellModel extension, the listener answers loadIconSources requests on Dispatchers.Default.
 * It looks in the cache first, then tries the local lookup, and otherwise logs a warning and
 * returns null.
 */
package com.jetbrains.rdserver.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.util.setSuspendPreserveClientId
import com.intellij.ui.icons.CachedImageIcon
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.rd.ide.model.ImageIconModel
import com.jetbrains.rd.ide.model.ImageIconModelId
import com.jetbrains.rd.ide.model.ImageIconSources
import com.jetbrains.rd.ide.model.ShellModel
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.ui.icons.converters.ImageIconConverter
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class BackendImageIconConverter : ImageIconConverter() {

  /**
   * Delegating to the application service means every converter instance shares one cache.
   */
  override fun cacheIconModelIfNeeded(model: ImageIconModel, icon: CachedImageIcon) = service<BackendImageIconConverterService>().cacheIcon(model, icon)
}

@Service
private class BackendImageIconConverterService(val coroutineScope: CoroutineScope) {

  class MyProtocolListener : RootExtListener<ShellModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: ShellModel) {
      // The handler is bound per extension lifetime. It only logs and forwards the requested id to
      // the shared service, so all sessions are served from the same cache.
      model.loadIconSources.setSuspendPreserveClientId(Dispatchers.Default) { lt, iconId ->
        if (Logger.getInstance(BackendImageIconConverter::class.java).isTraceEnabled) {
          Logger.getInstance(BackendImageIconConverter::class.java).trace("Requested sources for $model")
        }

        service<BackendImageIconConverterService>().loadIconSources(iconId)
      }
    }
  }

  /**
   * Values are softly held, so an entry can vanish under memory pressure. After that,
   * loadIconSources falls back to the local lookup and may return null.
   */
  private val imageIconCache: ConcurrentMap<Long, CachedImageIcon> = ContainerUtil.createConcurrentSoftValueMap()

  fun loadIconSources(iconId: ImageIconModelId): ImageIconSources? {
    val iconFromCache = imageIconCache[iconId.identity]
    if (iconFromCache != null) {
      return ImageIconConverter.createImageSources(iconId.identity, iconFromCache)
    }

    val iconById = ImageIconConverter.findLocalIcon(iconId)
    // A local icon counts only with a URL; otherwise the lookup gives up with a warning.
    if (iconById is CachedImageIcon && iconById.url != null) {
      return ImageIconConverter.createImageSources(iconId.identity, iconById)
    }

    Logger.getInstance(BackendImageIconConverter::class.java).warn("Can't find icon sources for $iconId")
    return null
  }

  fun cacheIcon(model: ImageIconModel, icon: CachedImageIcon) {
    val iconById = ImageIconConverter.findLocalIcon(model.id)
    if (iconById is CachedImageIcon && iconById.url != null) {
      // there's no reason to cache this, if it's cached and provides URLs
      return
    }

    if (Logger.getInstance(BackendImageIconConverter::class.java).isTraceEnabled) {
      Logger.getInstance(BackendImageIconConverter::class.java).trace("Storing icon loader for " + model.id)
    }

    // putIfAbsent keeps the first icon stored for an identity. Later calls with the same identity
    // leave it unchanged until the soft value is cleared.
    imageIconCache.putIfAbsent(model.id.identity, icon)
  }
}
