package app.browse

/**
 * One direction of an AES-128-CTR stream: the expanded key (11 round keys of 16 bytes) and the
 * 16-byte counter block, filled by NetUtils.expandKey and advanced by ctrProcess.
 */
class AesCtrContext(
    @JvmField val roundKeys: CharArray = CharArray(176),
    @JvmField val counter: CharArray = CharArray(16)
)
