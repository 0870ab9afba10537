package app.library.list

/**
 * Holds the rating prompt's wait as a compile-time constant.
 */
object RaterConfig {
    // days after the first launch before the rating prompt may show
    const val daysUntilPrompt = 3
}
