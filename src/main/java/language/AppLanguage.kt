package language

/**
 * The language the user picked in the app. SYSTEM (ordinal 0) follows the device; the others are
 * stored as the app's locale and sent to the H5 side by [tag].
 */
enum class AppLanguage(val tag: String) {
    SYSTEM(""),
    ZH_CN("zh-CN"),
    EN("en");

    companion object {
        /** Matches on the language part, so "zh", "zh-CN" and "zh-Hans-CN" all give ZH_CN. */
        @JvmStatic
        fun fromTag(tag: String?): AppLanguage {
            val language = tag?.trim()?.substringBefore('-')?.substringBefore('_').orEmpty()
            return when {
                language.equals("zh", ignoreCase = true) -> ZH_CN
                language.equals("en", ignoreCase = true) -> EN
                else -> SYSTEM
            }
        }
    }
}
