/*
 * Saves each emitted pair through Reading.setPos under the fixed key, as its first and second
 * position values.
 */
package com.privaria.app

import kotlinx.coroutines.flow.FlowCollector

/** Сохраняет позицию чтения по ключу ([Reading.setPos]). */
internal class ReadingPosCollector<T>(private val key: String) : FlowCollector<Pair<Int, Int>> {
  override suspend fun emit(value: Pair<Int, Int>) {
    Reading.setPos(key, value.first, value.second)
  }
}
