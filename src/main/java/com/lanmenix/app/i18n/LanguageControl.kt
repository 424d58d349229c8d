/*
 * Global bridge that LanguageProvider fills, so code outside Compose can read or change the
 * language.
 */
package com.lanmenix.app.i18n

object LanguageControl {
    var state: AppLanguage = AppLanguage.EN

    var set: (AppLanguage) -> Unit = {}
}
