/*
 * Lists the ten screens the app can navigate between.
 */
package mx.lanrilix.training

enum class AppScreen {
    LOGIN, MODES, HOME, FREE, EXPERIENCE, TARGET, ACTIVE, HISTORY, SESSION, PROFILE
}
