/*
 * Failure state for phone binding, holding the message; toString prints Error(message=...).
 */
package auth.login

data class BindErrorState(

    val message: String

) : BindUiState() {
    override fun toString(): String = "Error(message=$message)"
}
