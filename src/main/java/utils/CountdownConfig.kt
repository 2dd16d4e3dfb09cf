package utils

object CountdownConfig {
    /** How long the captcha button waits before another code can be asked for. */
    fun countdownSeconds(): Long = 60L

    /** Shown when the server's config names no official website. */
    fun getDefaultWebsite(): String = "https://www.example.com/"
}
