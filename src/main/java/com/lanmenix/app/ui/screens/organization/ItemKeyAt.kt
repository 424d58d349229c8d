/*
 * Turns a per-item key function into one taking an index into items.
 */
package com.lanmenix.app.ui.screens.organization

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
