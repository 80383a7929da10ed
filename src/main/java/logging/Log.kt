/*
 * Every logger name here ends in Log.write, which prints through android.util.Log.println and
 * appends the stack trace when a Throwable comes with the message. print, Logger and IapLogger log
 * at DEBUG, and AppLogger at INFO or ERROR. ErrorLogger, ExceptionLogger and CrashReporter all log
 * at ERROR under one fixed tag.
 */
package logging

/** The one logging body; the other logger names below hand their messages to it. */
object Log {
    fun print(tag: String, message: String) = write(android.util.Log.DEBUG, tag, message)

    internal fun write(priority: Int, tag: String, message: String, error: Throwable? = null) {
        val text = if (error == null) message else message + "\n" + android.util.Log.getStackTraceString(error)
        android.util.Log.println(priority, tag, text)
    }
}

object Logger {
    fun log(tag: String, message: String) = Log.print(tag, message)
}

object IapLogger {
    fun log(tag: String, message: String) = Log.print(tag, message)
}

object AppLogger {
    fun info(tag: String, message: String) = Log.write(android.util.Log.INFO, tag, message)

    fun error(tag: String, message: String) = Log.write(android.util.Log.ERROR, tag, message)
}

object ErrorLogger {
    /**
     * toString gives the class name and message as the first line, with the full trace after it.
     */
    fun log(t: Throwable) = Log.write(android.util.Log.ERROR, "IapConnectorV2", t.toString(), t)
}

class ExceptionLogger {
    fun log(t: Throwable) = ErrorLogger.log(t)

    companion object {
        val instance = ExceptionLogger()
    }
}

object CrashReporter {
    fun report(t: Throwable) = ErrorLogger.log(t)

    fun record(t: Throwable) = ErrorLogger.log(t)
}
