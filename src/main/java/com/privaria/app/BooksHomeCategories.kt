/*
 * Loads the categories under the current id, or a fixed default id when null, flagging whether any
 * refresh has happened.
 */
package com.privaria.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun booksHomeCategories(context: Context, current: String?, refreshTickState: MutableState<Int>): List<Books.Category> = Books.categories(
    context,
    current ?: "397053",
    booksHomeRefreshTick(refreshTickState) > 0
)
