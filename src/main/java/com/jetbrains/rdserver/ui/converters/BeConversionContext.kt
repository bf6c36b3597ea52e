package com.jetbrains.rdserver.ui.converters

/**
 * Where a converted control goes, which changes how some converters build it.
 */
enum class BeConversionContext {
  DEFAULT,
  LUX,
  /**
   * Tree grid cells drop the component's border and set sizes.
   */
  TREE_GRID,
  GRID,
  SCROLL_PANE,
  POPUP,
}
