package models

/** The self-timer: how long the countdown runs before the photo. */
enum class TimerMode(val millisInFuture: Long) {
    OFF(0L),
    TIMER_3(3_000L),
    TIMER_10(10_000L)
}
