/*
 * Carries an error message plus a numeric status that defaults to zero when none is given.
 */
package mx.lanrilix.training.data

class ApiException(message: String, val status: Int = 0) : Exception(message)
