package co.dravavik.causacion

/** Resultado de un inicio de sesión contra el ERP. */
sealed class LoginResult {
    data class Ok(val login: ErpLogin) : LoginResult()
    object BadCredentials : LoginResult()
    object TooManyAttempts : LoginResult()
    data class Failure(val message: String) : LoginResult()
}
