/*
 * Wraps a splitter converter as a plain function of splitter, track options and lifetime, passing
 * every call straight to its buildSplitter method unchanged.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.ui.Splitter
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime

private class BuildSplitterFunction(private val splitterConverter: SplitterConverter) : (Splitter, TrackOptions, Lifetime) -> BeControl {
    override fun invoke(splitter: Splitter, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
        return splitterConverter.buildSplitter(splitter, trackOptions, lifetime)
    }
}
