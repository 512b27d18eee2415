package app.analysis

/** A failure to show the user, with the HTTP-style [status] it answers with. */
class ApiException(val status: Int, message: String) : RuntimeException(message)
