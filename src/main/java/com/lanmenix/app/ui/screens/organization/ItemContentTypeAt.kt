/*
 * Turns a per-item content-type function into one taking an index into items.
 */
package com.lanmenix.app.ui.screens.organization

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
