/*
 * Maps an index to the key that key computes for items[index]; an out-of-range index throws.
 */
package com.lanmenix.app.ui.screens.invitations

import kotlin.jvm.internal.Lambda

class ItemKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
