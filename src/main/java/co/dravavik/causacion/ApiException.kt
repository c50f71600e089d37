package co.dravavik.causacion

/** Respuesta no 2xx del ERP: [status] HTTP, [message] legible y el [body] crudo. */
class ApiException(val status: Int, message: String, val body: String = "") : Exception(message)
