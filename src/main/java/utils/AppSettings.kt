package utils

object AppSettings {
    /** The FAQ page used when the server's config has no faq_url. */
    fun getFallbackFaq(): String = CountdownConfig.getDefaultWebsite() + "faq"
}
