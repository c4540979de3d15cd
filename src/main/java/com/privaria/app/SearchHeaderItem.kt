/*
 * Draws the search header as one item of a lazy list, keeping every value in MutableState objects
 * passed in from outside, so that edits and results are shared with the rest of the screen and
 * survive recomposition. The keyboard's search action and the button both call run with the same
 * ten arguments in the same order, so either way starts the same search. run receives the query,
 * the scope, the busy and searched flags and the three result lists. The header itself only reads
 * busyState to relabel the button.
 */
package com.privaria.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * Top header inside the lazy list: search field, search scope choices,
 * search button and the list of books that are searched.
 */
private class SearchHeaderItem(
        private val queryState: MutableState<String>,
        private val keyboard: SoftwareKeyboardController?,
        private val ctx: Context,
        private val coroutineScope: CoroutineScope,
        private val whereState: MutableState<Int>,
        private val onPhone: List<Hadith.Info>,
        private val busyState: MutableState<Boolean>,
        private val searchedState: MutableState<Boolean>,
        private val namedState: MutableState<List<Pair<Hadith.Info, String>>>,
        private val sharhState: MutableState<List<HadithSearch.Hit>>,
        private val booksState: MutableState<List<HadithSearch.Hit>>,
) {
    /**
     * Reads queryState, whereState and busyState during composition, so a change to any of them
     * recomposes this header.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Reading the query here subscribes the field to queryState, and each keystroke is written
        // back through onValueChange.
        val q = queryState.value
        // ImeAction.Search puts a search key on the soft keyboard, and its handler passes the
        // keyboard controller, which may be null, along with the states.
        OutlinedTextField(
                value = q,
                onValueChange = { queryState.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("ابحث…") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = {
                    run(
                            keyboard,
                            ctx,
                            coroutineScope,
                            queryState,
                            busyState,
                            searchedState,
                            namedState,
                            whereState,
                            sharhState,
                            booksState
                    )
                })
        )
        // Search scope: 0 everywhere, 1 explained hadiths, 2 the user's books
        Row(
                Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
        ) {
            // Each Choice is selected when whereState equals its index, so for values 0 to 2
            // exactly one is highlighted and any other value highlights none.
            Choice("في كل مكان", whereState.value == 0) { whereState.value = 0 }
            Choice("المشروحة", whereState.value == 1) { whereState.value = 1 }
            Choice("كتبي", whereState.value == 2) { whereState.value = 2 }
        }
        // Only the label changes while busyState is true, and the button stays clickable in both
        // states.
        Action(
                if (busyState.value) "جارٍ البحث…" else "🔍 ابحث",
                Modifier.fillMaxWidth().padding(top = 8.dp)
        ) {
            // Keep this argument list identical to the keyboard handler's, since both call sites
            // must start the same search.
            run(
                    keyboard,
                    ctx,
                    coroutineScope,
                    queryState,
                    busyState,
                    searchedState,
                    namedState,
                    whereState,
                    sharhState,
                    booksState
            )
        }

        // Titles from onPhone are joined with an Arabic comma, and an empty list still shows the
        // sentence with no titles. onPhone is a plain list rather than state, so this text changes
        // only when a new header is built with a different list.
        Sub(
                "الكتب التي يبحث فيها: ${onPhone.joinToString("، ") { it.title }}. " +
                        "نزّل كتبًا أخرى من قسم «الحديث» لتشملها.",
                Modifier.padding(top = 6.dp),
                size = 11.sp
        )
    }
}
