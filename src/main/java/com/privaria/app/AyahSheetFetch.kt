package com.privaria.app

import android.content.Context

import androidx.compose.runtime.MutableState

/** جلب التفسير المختار لسورة الآية المعروضة */
internal fun fetchAyahTafsir(ctx: Context, sel: String, ayahState: MutableState<Quran.Ayah>): Boolean =
    Tafsir.fetch(ctx, sel, ayahState.value.s)
