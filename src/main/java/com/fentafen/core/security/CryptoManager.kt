package com.fentafen.core.security

import android.content.Context
import android.util.Base64
import java.io.File
import java.math.BigInteger
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Key and ciphers of the offline vault: files are sealed with AES-256 in CTR mode under one key
 * that is made on first use and kept in the app's no-backup storage; each file has its own random
 * 16-byte IV, stored Base64 in the track row. CTR lets a reader start at any byte of a file without
 * reading what comes before it.
 */
class CryptoManager(context: Context) {
    private val keyFile = File(context.applicationContext.noBackupFilesDir, KEY_FILE)

    private val key: SecretKey by lazy { loadOrCreateKey() }

    /**
     * A cipher whose key stream starts at byte [position] of the file sealed with [ivBase64]. CTR is
     * its own inverse, so the same cipher decrypts the vault and seals plain bytes into it.
     */
    fun cipherAt(ivBase64: String, position: Long): Cipher {
        val iv = Base64.decode(ivBase64, Base64.NO_WRAP)
        require(iv.size == BLOCK_SIZE) { "Vault IV must be $BLOCK_SIZE bytes" }
        // The counter block of byte p is IV + p / 16, taken modulo 2^128 like the cipher's own
        // increment; e.g. p = 40 starts at counter IV + 2 and drops the first 8 key-stream bytes.
        val counter = BigInteger(1, iv).add(BigInteger.valueOf(position / BLOCK_SIZE))
            .mod(COUNTER_SPAN).toByteArray()
        val counterBlock = ByteArray(BLOCK_SIZE)
        val copied = minOf(counter.size, BLOCK_SIZE)
        System.arraycopy(counter, counter.size - copied, counterBlock, BLOCK_SIZE - copied, copied)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(counterBlock))
        val skip = (position % BLOCK_SIZE).toInt()
        if (skip > 0) cipher.update(ByteArray(skip))
        return cipher
    }

    @Synchronized
    private fun loadOrCreateKey(): SecretKey {
        // A key file of any other length is unreadable and replaced; files sealed under it are lost.
        val stored = keyFile.takeIf { it.isFile }?.readBytes()?.takeIf { it.size == KEY_SIZE }
        val bytes = stored ?: ByteArray(KEY_SIZE).also {
            SecureRandom().nextBytes(it)
            keyFile.parentFile?.mkdirs()
            keyFile.writeBytes(it)
        }
        return SecretKeySpec(bytes, "AES")
    }

    private companion object {
        const val KEY_FILE = "vault.key"
        const val KEY_SIZE = 32
        const val BLOCK_SIZE = 16
        const val TRANSFORMATION = "AES/CTR/NoPadding"
        val COUNTER_SPAN: BigInteger = BigInteger.ONE.shiftLeft(128)
    }
}
