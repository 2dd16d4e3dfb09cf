package helper

object LoginHelper {
    /** Logged in: a stored user with a non-empty token. */
    fun isLoggedIn(): Boolean = !AppPreferences.getUser()?.token.isNullOrEmpty()
}
