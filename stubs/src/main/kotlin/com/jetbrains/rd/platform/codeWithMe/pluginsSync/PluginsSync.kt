// Stand-in for the protocol library's IDE integration: which plugins a client and the host keep in step.
package com.jetbrains.rd.platform.codeWithMe.pluginsSync

import com.intellij.openapi.util.registry.Registry

/** The ids of the language packs, which are installed on both sides alike. */
val languagePacks: Set<String> = setOf("com.intellij.ja", "com.intellij.ko", "com.intellij.zh")

/** Whether any plugin installed or removed on one side is done on the other too (and not only language packs). */
fun isAnyPluginRestart(): Boolean = Registry.`is`("rdct.plugins.sync.any.plugin", false)
