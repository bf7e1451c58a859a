package tech.melnorel.prime.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Shows each collected message in a snackbar on [snackbarHostState].
 */
class SnackbarCollector(private val snackbarHostState: SnackbarHostState) : FlowCollector<String> {
    /**
     * showSnackbar suspends until the snackbar is dismissed, so messages show one at a time, in
     * order.
     */
    override suspend fun emit(value: String) {
        snackbarHostState.showSnackbar(value)
    }
}
