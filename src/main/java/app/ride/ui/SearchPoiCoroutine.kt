/*
 * Runs one place search and writes its outcome to the view model's UI state: loading first, then
 * the last result list, or an error message with results cleared.
 */
package app.ride.ui

import app.map.FailureResult
import app.map.PoiItem
import app.map.SuccessResult
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.timeout

internal class SearchPoiCoroutine(
    private val viewModel: PoiSearchViewModel,
    private val query: String,
) : suspend (CoroutineScope) -> Unit {

    @OptIn(FlowPreview::class)
    override suspend fun invoke(scope: CoroutineScope) {
        // Clears any older error while the new search runs.
        viewModel.uiState.value = viewModel.uiState.value.copy(isLoading = true, error = null)
        var latest: List<PoiItem> = emptyList()
        try {
            // Each SuccessResult replaces latest, so the last one before the flow ends wins; a
            // FailureResult throws and lands in the Exception branch.
            viewModel.poiSearchService.search(query)
                .timeout(8500.milliseconds)
                .collect { value ->
                    when (value) {
                        is SuccessResult -> latest = value.items
                        is FailureResult -> throw IllegalStateException(value.message)
                    }
                }
            // Reached only when the flow completes normally.
            viewModel.uiState.value = viewModel.uiState.value.copy(
                results = latest,
                isLoading = false,
                error = null,
            )
        } catch (e: CancellationException) {
            // 超时需要显示错误，其余取消照常传播
            if (e !is TimeoutCancellationException) throw e
            viewModel.uiState.value = viewModel.uiState.value.copy(
                error = e.message ?: "搜索失败",
                results = emptyList(),
                isLoading = false,
            )
        } catch (e: Exception) {
            viewModel.uiState.value = viewModel.uiState.value.copy(
                error = e.message ?: "搜索失败",
                results = emptyList(),
                isLoading = false,
            )
        }
    }
}
