/*
 * Collects integer scroll positions from a flow and, when one lands near the end of the list, asks
 * booksHomeMore to append the next page of books to the shared list. The loading flag, page
 * counters, current id and refresh tick are passed through unchanged.
 */
package com.privaria.app

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.flow.FlowCollector

internal class BooksHomePageLoader(
    private val state: LazyListState,
    private val queryState: MutableState<String>,
    private val loadingState: MutableState<Boolean>,
    private val pageState: MutableState<Int>,
    private val pagesState: MutableState<Int>,
    private val context: Context,
    private val current: String?,
    private val refreshTickState: MutableState<Int>,
    private val list: SnapshotStateList<Books.Book>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Load the next page once the list is scrolled near its end, unless a search is active.
        if (booksHomeQuery(queryState).isBlank() && value >= state.layoutInfo.totalItemsCount - 4) {
            booksHomeMore(
                loadingState,
                pageState,
                pagesState,
                context,
                current,
                refreshTickState,
                list
            )
        }
    }
}
