// Stand-in for the IDE platform: how a target is shown: its name and where it is.
package com.intellij.platform.backend.presentation

import javax.swing.Icon

class TargetPresentation(val presentableText: String, val locationText: String? = null, val locationIcon: Icon? = null)
