package org.fensatra.sdk.internal

import android.content.Context
import android.content.res.Configuration

import java.util.Locale

object LanguageUtils {
    var language = "en"
        private set

    /**
     * Sets the language to be used in the app.
     * Unknown or empty codes fall back to "en".
     * @param language language code, e.g. "en" or "en-US"
     */
    fun setLanguage(language: String) {
        // Empty input skips the lookup and resets to "en".
        if (language.isEmpty()) {
            this.language = "en"
            return
        }
        // Keys match after lowercasing, so "EN-US" gives "en". Only en-IN, zh-TW and zh-HK keep a
        // region, as "enIn", "zhTw" and "zhHk". Other regions collapse to the base language, and
        // unlisted codes give "en".
        this.language = mapOf(
            "ar-ae" to "ar", "ar" to "ar", "az-az" to "az", "az" to "az",
            "bg-bg" to "bg", "bg" to "bg", "cs-cz" to "cs", "cs" to "cs",
            "da-dk" to "da", "da" to "da", "de-de" to "de", "de" to "de",
            "el-gr" to "el", "el" to "el", "he-il" to "he", "he" to "he", "iw" to "he",
            "en-gb" to "en", "en-in" to "enIn", "en-tr" to "en", "en-us" to "en", "en" to "en",
            "es-es" to "es", "es" to "es",
            "fa-ir" to "fa", "fa" to "fa",
            "fil-ph" to "fil", "fil" to "fil", "fr-fr" to "fr", "fr" to "fr",
            "hu-hu" to "hu", "hu" to "hu", "id-id" to "id", "id" to "id",
            "it-it" to "it", "it" to "it", "ja-jp" to "ja", "ja" to "ja",
            "kk-kz" to "kk", "kk" to "kk", "ko-kr" to "ko", "ko" to "ko",
            "lo-la" to "lo", "lo" to "lo", "lv-lv" to "lv", "lv" to "lv",
            "nl-nl" to "nl", "nl" to "nl", "pl-pl" to "pl", "pl" to "pl",
            "pt-br" to "pt", "pt-pt" to "pt", "pt" to "pt",
            "ro-ro" to "ro", "ro" to "ro",
            "ru-ru" to "ru", "ru" to "ru",
            "si-lk" to "si", "si" to "si",
            "sk-sk" to "sk", "sk" to "sk", "sl-si" to "sl", "sl" to "sl",
            "sv-se" to "sv", "sv" to "sv", "tr-ct" to "tr", "tr-tr" to "tr", "tr" to "tr",
            "uk-ua" to "uk", "uk" to "uk", "vi-vn" to "vi", "vi" to "vi",
            "zh-my" to "zh", "zh-tw" to "zhTw", "zh-hk" to "zhHk", "zh" to "zh",
        ).let { it[language.lowercase()] ?: it[language.lowercase().substringBefore('-')] } ?: "en"
    }

    /**
     * Gets the string resource with the given name in the currently selected language.
     * Looks in the SDK package first, then in the app's own package.
     * @param context
     * @param name name of the string resource
     * @param defaultValue value returned when the resource is not found; the name is returned if null
     */
    fun getLocalizedString(context: Context, name: String, defaultValue: String?): String {
        // Works on a copy, so only the locale differs and the context's own configuration stays
        // unchanged.
        val overrideConfiguration = Configuration(context.resources.configuration)
        // The camel-case codes are split back into language and region.
        overrideConfiguration.setLocale(
            when (language) {
                "enIn" -> Locale("en", "IN")
                "zhTw" -> Locale("zh", "TW")
                "zhHk" -> Locale("zh", "HK")
                else -> Locale(language)
            }
        )

        // Context and resources objects must be reloaded when language are changed.
        val newResources = context.createConfigurationContext(overrideConfiguration).resources

        // Returns 0 when absent. The SDK package is tried first, so its string wins over an app
        // string of the same name.
        var resourceId = newResources.getIdentifier(name, "string", "org.fensatra.sdk")
        if (resourceId == 0) {
            resourceId = newResources.getIdentifier(name, "string", context.packageName)
        }
        // Falls back to defaultValue, then to the name itself.
        return if (resourceId == 0) defaultValue ?: name else newResources.getString(resourceId)
    }
}
