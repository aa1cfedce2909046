/*
 * Encrypts and decrypts strings with AES-GCM, using a key that KeyUtils.deriveKey builds from a
 * fixed password and a salt. encrypt makes a new random salt and IV for each call and packs them
 * in front of the ciphertext as Base64 text. decrypt unpacks the same layout, derives the key
 * again and returns null on any failure. On SDK levels below O, both methods hand the work to
 * CryptoUtils instead.
 */
package app.security

import android.os.Build
import app.util2.ShortcutHelper
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import org.apache.commons.codec.binary.Base64


object CryptoHelper {
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    /**
     * GCM adds a 16-byte authentication tag to the ciphertext, so the encrypted output is always
     * 16 bytes longer than the UTF-8 plaintext.
     */
    private const val TAG_LENGTH_BITS = 128
    private const val IV_LENGTH = 12
    private const val SALT_LENGTH = 16
    private const val SESSION_TOKEN = "KEY_DERIVATION_PASSWORD_PLACEHOLDER_0123456789012345678901234567"
    private val CHARSET: Charset = StandardCharsets.UTF_8

    fun encrypt(text: String?): String? {
        if (ShortcutHelper.isSdkBelow(Build.VERSION_CODES.O)) {
            return CryptoUtils.encrypt(text)
        }
        if (text == null) return null
        // A new salt means a new key, so every call runs PBKDF2 again, and the same text gives
        // different output each time.
        val salt = KeyUtils.randomBytes(SALT_LENGTH)
        val iv = KeyUtils.randomBytes(IV_LENGTH)
        val key = KeyUtils.deriveKey(SESSION_TOKEN, salt)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_LENGTH_BITS, iv))
        val encrypted = cipher.doFinal(text.toByteArray(CHARSET))
        // Layout: IV, then salt, then ciphertext
        val combined = ByteBuffer.allocate(iv.size + salt.size + encrypted.size)
            .put(iv).put(salt).put(encrypted).array()
        // Example: 5 bytes of text become 21 bytes of ciphertext, giving 12+16+21 = 49 combined
        // bytes, which encode to 68 Base64 characters.
        val encoded = Base64.encodeBase64(combined)
        return String(encoded, Charsets.UTF_8)
    }

    fun decrypt(text: String?): String? {
        // Null and empty input return null before the SDK check, so the older CryptoUtils path
        // never receives them here.
        if (text.isNullOrEmpty()) return null
        if (ShortcutHelper.isSdkBelow(Build.VERSION_CODES.O)) {
            return CryptoUtils.decrypt(text)
        }
        return try {
            val combined = Base64.decodeBase64(text.toByteArray(CHARSET))
            val bb = ByteBuffer.wrap(combined)
            val iv = ByteArray(IV_LENGTH)
            // The input must decode to at least 28 bytes (IV plus salt); if it is shorter, get
            // throws BufferUnderflowException, which the catch below turns into null.
            bb.get(iv)
            val salt = ByteArray(SALT_LENGTH)
            bb.get(salt)
            val encrypted = ByteArray(bb.remaining())
            bb.get(encrypted)
            val key = KeyUtils.deriveKey(SESSION_TOKEN, salt)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            val spec = GCMParameterSpec(TAG_LENGTH_BITS, iv)
            cipher.init(Cipher.DECRYPT_MODE, key, spec)
            // doFinal checks the tag, so a wrong key or changed bytes throw an exception instead
            // of returning altered text.
            val plaintext = cipher.doFinal(encrypted)
            String(plaintext, CHARSET)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
