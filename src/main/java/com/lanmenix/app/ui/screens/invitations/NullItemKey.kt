/*
 * Single-argument function that ignores its item and always returns null.
 */
package com.lanmenix.app.ui.screens.invitations

import kotlin.jvm.internal.Lambda

object NullItemKey : Lambda<Any?>(1), Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
