package auth.login

data class AccountErrorState(
    val message: String,
) : AccountUiState() {
    /**
     * Prints as "Error(...)" instead of the class name.
     */
    override fun toString(): String = "Error(message=$message)"
}
