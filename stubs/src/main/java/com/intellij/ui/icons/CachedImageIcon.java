// Stand-in for the IDE platform: an icon loaded from an image resource (by URL), loaded when first painted or measured.
package com.intellij.ui.icons;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;
import java.net.URL;
import javax.imageio.ImageIO;
import javax.swing.Icon;

public class CachedImageIcon implements Icon {
  private final URL url;
  private Image image;
  private boolean loaded;

  public CachedImageIcon(URL url) { this.url = url; }

  public URL getUrl() { return url; }

  private synchronized Image image() {
    if (!loaded) {
      loaded = true;
      try {
        // This stub reads only the single image at this URL, at its own size, with no scaled or
        // dark variants such as the platform icon picks.
        image = url == null ? null : ImageIO.read(url);
      }
      catch (IOException e) {
        image = null;
      }
    }
    return image;
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    Image img = image();
    if (img != null) g.drawImage(img, x, y, c);
  }

  @Override
  public int getIconWidth() { return image() == null ? 16 : image().getWidth(null); }

  @Override
  public int getIconHeight() { return image() == null ? 16 : image().getHeight(null); }

  @Override
  public String toString() { return String.valueOf(url); }
}
