package com.example.bilitv.feature.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

internal suspend fun showDeleteUndoSnackbar(
    snackbarHostState: SnackbarHostState,
    word: String,
    setWords: (List<String>) -> Unit,
    currentWords: List<String>
) {
    val result = snackbarHostState.showSnackbar(
        message = "已删除：$word",
        actionLabel = "撤销",
        withDismissAction = true
    )
    // Undo hands setWords the list captured before deletion; dismissing or timing out leaves the
    // word deleted.
    if (result == SnackbarResult.ActionPerformed) {
        setWords(currentWords)
    }
}
