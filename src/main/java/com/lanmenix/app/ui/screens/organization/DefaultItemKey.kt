/*
 * Maps every item to a null key, whatever item it receives.
 */
package com.lanmenix.app.ui.screens.organization

internal object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
