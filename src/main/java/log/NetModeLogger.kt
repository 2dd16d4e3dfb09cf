package log

/** The net-mode log that NetModeLogActivity shows. */
object NetModeLogger {
    private val logs = StringBuffer()

    fun getLogs(): String = logs.toString()
}
