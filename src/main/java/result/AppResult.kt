package result

import com.valvivio.novuto.core.common.AppError

/**
 * Outcome of a repository call: [Success] carries the data, [Failure] the mapped [AppError].
 * Callers match either the nested names or the top-level [AppResultSuccess]/[AppResultFailure].
 */
sealed interface AppResult<out T> {
    data class Success<out T>(val data: T) : AppResult<T>

    data class Failure(val error: AppError) : AppResult<Nothing>
}

typealias AppResultSuccess<T> = AppResult.Success<T>

typealias AppResultFailure = AppResult.Failure

/** Result of the account and profile calls, whose success data differs per call. */
typealias AccountResult = AppResult<Any>
