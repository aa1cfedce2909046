/*
 * Provides the key and hash helpers used by the security code: PBKDF2 key derivation into an AES
 * key, random bytes, and SHA-1 hex digests. deriveKey first passes the password's UTF-8 bytes
 * through scrambleToChars, which rearranges them into 64 bytes before they become the PBKDF2
 * password characters. Because the rearrangement depends only on the input, the same password and
 * salt always give the same key.
 */
package app.security

import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.spec.InvalidKeySpecException
import java.io.UnsupportedEncodingException
import java.util.Formatter
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec


object KeyUtils {
    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun deriveKey(password: String, salt: ByteArray?): SecretKey {
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        // 5000 HMAC-SHA256 iterations with a 256-bit length give a 32-byte key, which is AES-256.
        val spec = PBEKeySpec(password.toByteArray(Charsets.UTF_8).scrambleToChars(), salt, 5000, 256)
        val keyBytes = factory.generateSecret(spec).encoded
        return SecretKeySpec(keyBytes, "AES")
    }

    fun randomBytes(size: Int): ByteArray {
        val bytes = ByteArray(size)
        // Each call creates its own SecureRandom.
        SecureRandom().nextBytes(bytes)
        return bytes
    }

    fun sha1Hex(rawString: String): String {
        try {
            val messageDigest = MessageDigest.getInstance("SHA-1")
            messageDigest.reset()
            val charset = Charset.forName("UTF-8")
            val byteArray = rawString.toByteArray(charset)
            messageDigest.update(byteArray)
            val digestBytes = messageDigest.digest()
            return digestBytes.toHex()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        // Any caught failure returns an empty string instead of a digest.
        return ""
    }

    private fun ByteArray.toHex(): String {
        val formatter = Formatter()
        // size is shadowed here as the last index; an empty array skips the loop and returns "".
        // Each byte becomes two lowercase hex digits (a negative byte such as -1 gives "ff"), so a
        // 20-byte SHA-1 digest gives 40 characters.
        val size = size - 1
        if (size >= 0) {
            for (i in 0..size) {
                formatter.format("%02x", this[i])
            }
        }
        val result = formatter.toString()
        formatter.close()
        return result
    }

    // Builds 64 bytes of key material: fixed positions take a byte chosen by parity, the rest copy the input in order
    private fun ByteArray.scrambleToChars(): CharArray? {
        return try {
            val scrambled = ByteArray(64)
            var src = 0
            for (i in 0..63) {
                // Eight fixed positions take this[i+2] when this[i] is even and this[i+4] when it
                // is odd (for example, this[0] = 4 picks this[2]). The other 56 positions consume
                // the input in order. The input therefore needs at least 56 bytes; a shorter input
                // throws an index exception, and the catch returns null.
                if (i == 0 || i == 1 || i == 30 || i == 31 ||
                    i == 19 || i == 20 || i == 21 || i == 22) {
                    scrambled[i] = if (this[i] % 2 == 0) this[i + 2] else this[i + 4]
                } else {
                    scrambled[i] = this[src++]
                }
            }
            // Bytes that are not valid UTF-8 decode to replacement characters, so the returned
            // array is not always 64 chars long.
            String(scrambled, Charsets.UTF_8).toCharArray()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
