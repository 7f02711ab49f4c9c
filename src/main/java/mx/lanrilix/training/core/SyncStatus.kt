/*
 * Names five sync states, from LOCAL through SYNCED, plus ERROR.
 */
package mx.lanrilix.training.core

enum class SyncStatus { LOCAL, PENDING, SYNCING, SYNCED, ERROR }
