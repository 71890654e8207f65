package app.validation

/**
 * Raised when required fields are missing.
 */
class MissingFieldsException(
    val missingFields: List<String>,
    message: String,
    cause: Throwable? = null
) : AppException(message, cause)
