package app.calroren.core

/** Thrown when a parser rule runs too long. */
class RegexTimeoutException : RuntimeException("A parser rule took too long")
