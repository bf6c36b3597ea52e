/*
 * Computes which highlighters to drop and which to add by walking an old and a new offset-ordered
 * iterator together, and drains an iterator into a list. Entries are paired only when both sit at
 * the same position in the walk, and a pair survives only if range and attribute keys match.
 */
package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.platform.util.userData
import java.util.Arrays

/**
 * Attribute keys kept in the highlighter's user data; null when none were stored.
 */
internal var RangeHighlighter.textAttributesKeys: Array<TextAttributesKey>? by userData()

fun <TOld, TNew> calculateDiff(old: THighlighterIterator<TOld>, iterator: THighlighterIterator<TNew>) : Pair<List<TOld>, List<TNew>> {
    val toRemove = ArrayList<TOld>()
    val toAdd = ArrayList<TNew>()

    do {
        // Old entries starting before the current new one have no partner, so they are removed.
        // Example: old [5,10) and new [9,12) removes old.
        while (!old.atEnd() && (iterator.atEnd() || old.start < iterator.start)) {
            toRemove.add(old.current)
            old.advance()
        }

        // New entries ending before the current old one are added. Example: old [5,10) and new
        // [5,8) adds new, because start 5 is not less than 5.
        while (!iterator.atEnd() && (old.atEnd() || old.end > iterator.end)) {
            toAdd.add(iterator.current)
            iterator.advance()
        }

        // Both are positioned here, so they are compared and both advance; an identical pair lands
        // in neither list.
        if (!old.atEnd() && !iterator.atEnd()) {
            if (old.start != iterator.start
                || old.end != iterator.end
                || !Arrays.equals(old.textAttributesKeys, iterator.textAttributesKeys)) {
                toRemove.add(old.current)
                toAdd.add(iterator.current)
            }

            iterator.advance()
            old.advance()
        }
    }
    while (!old.atEnd() || !iterator.atEnd())

    assert(old.atEnd() && iterator.atEnd())
    return toRemove to toAdd
}

fun <T> THighlighterIterator<T>.toList() : List<T> {
    val result = ArrayList<T>()
    try {
        while (!this.atEnd()) {
            result.add(this.current)
            this.advance()
        }
    } finally {
        // Disposal sits in finally so the iterator is released even if reading or advancing
        // throws.
        this.dispose()
    }
    return result
}
