package com.solveria.books.print

/** A print failure whose message can be shown to the user. */
internal class PrintException(message: String) : Exception(message)
