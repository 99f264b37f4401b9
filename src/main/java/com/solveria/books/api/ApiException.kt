/*
 * An IOException that also carries an integer status with its message.
 */
package com.solveria.books.api

import java.io.IOException

class ApiException(val status: Int, message: String) : IOException(message)
