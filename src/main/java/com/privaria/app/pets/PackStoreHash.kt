package com.privaria.app.pets

/** Hash a byte array with [AssetValidator]'s sha256. */
object PackStoreHash {
    /**
     * Same hex format that install compares against catalog hashes.
     */
    fun of(b: ByteArray): String = AssetValidator.sha256(b)
}
