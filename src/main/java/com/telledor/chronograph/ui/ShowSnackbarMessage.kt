/*
 * Suspends until the snackbar host finishes showing the given message.
 */
package com.telledor.chronograph.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showSnackbarMessage(
    snackbarHostState: SnackbarHostState,
    msg: String,
) {
    snackbarHostState.showSnackbar(msg)
}
