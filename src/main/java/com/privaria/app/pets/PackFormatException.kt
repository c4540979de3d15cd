package com.privaria.app.pets

/** Why a pack failed to load. */
class PackFormatException(msg: String) : Exception(msg)
