package app.analysis

import java.security.MessageDigest
import java.util.HexFormat

/** The hash that coverage records as a file's source hash: hex SHA-256 of its bytes. */
object SourceHasher {
    fun hash(bytes: ByteArray): String = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))
}
