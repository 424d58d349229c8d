/*
 * Maps an index to the content type of items[index]; an index outside the list throws.
 */
package com.lanmenix.app.ui.screens.invitations

import kotlin.jvm.internal.Lambda

class ItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
