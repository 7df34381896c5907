package com.fentafen.data.player

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DataSpec
import com.fentafen.core.security.CryptoManager
import java.io.IOException
import java.io.RandomAccessFile
import javax.crypto.Cipher

/**
 * Reads a vault file named by an `encrypted://` URI and decrypts it on the fly: the path is the
 * URI's path and the IV its `iv` query parameter. Seeking starts the key stream at the requested
 * byte, so nothing before it is read.
 */
class EncryptedDataSource(
    private val cryptoManager: CryptoManager
) : BaseDataSource(/* isNetwork= */ false) {

    private var file: RandomAccessFile? = null
    private var cipher: Cipher? = null
    private var uri: Uri? = null
    private var bytesRemaining = 0L
    private var scratch = ByteArray(0)
    private var opened = false

    override fun open(dataSpec: DataSpec): Long {
        uri = dataSpec.uri
        // Reported before the URI is checked, so listeners see every open, including ones that
        // fail below.
        transferInitializing(dataSpec)
        val path = dataSpec.uri.path
        val iv = dataSpec.uri.getQueryParameter(IV_PARAMETER)
        if (path.isNullOrBlank() || iv.isNullOrBlank()) {
            throw DataSourceException("Not a vault URI", PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
        }
        val source = try {
            RandomAccessFile(path, "r")
        } catch (e: IOException) {
            throw DataSourceException(e, PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND)
        }
        file = source
        val length = source.length()
        // A position equal to the length is allowed and opens with nothing left to read.
        if (dataSpec.position > length) {
            throw DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE)
        }
        source.seek(dataSpec.position)
        // The key stream starts at the same byte the file was seeked to; if the two drift apart,
        // every following byte decrypts wrong.
        cipher = cryptoManager.cipherAt(iv, dataSpec.position)
        // A bounded request reads its length; an open one reads to the end of the file.
        bytesRemaining = if (dataSpec.length != C.LENGTH_UNSET.toLong()) {
            minOf(dataSpec.length, length - dataSpec.position)
        } else {
            length - dataSpec.position
        }
        // Set only once the open succeeded, so close reports transferEnded just for transfers that
        // started.
        opened = true
        transferStarted(dataSpec)
        return bytesRemaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (bytesRemaining == 0L) return C.RESULT_END_OF_INPUT
        val source = file ?: return C.RESULT_END_OF_INPUT
        val toRead = minOf(length.toLong(), bytesRemaining).toInt()
        // The scratch buffer only grows and is reused by later reads.
        if (scratch.size < toRead) scratch = ByteArray(toRead)
        val read = try {
            source.read(scratch, 0, toRead)
        } catch (e: IOException) {
            throw DataSourceException(e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
        }
        // A file shorter than the open promised ends the input early rather than failing.
        if (read <= 0) return C.RESULT_END_OF_INPUT
        // CTR keeps byte order, so exactly read plain bytes come out for read sealed bytes.
        checkNotNull(cipher).update(scratch, 0, read, buffer, offset)
        bytesRemaining -= read
        bytesTransferred(read)
        return read
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        uri = null
        cipher = null
        try {
            file?.close()
        } catch (e: IOException) {
            throw DataSourceException(e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
        } finally {
            // Cleared even when close throws, so a second close does not touch the file again.
            file = null
            if (opened) {
                opened = false
                transferEnded()
            }
        }
    }

    companion object {
        const val SCHEME = "encrypted"
        private const val IV_PARAMETER = "iv"

        /** The playback URI of the vault file at [path] sealed with [iv] (Base64). */
        fun uriFor(path: String, iv: String): String =
            Uri.Builder().scheme(SCHEME).authority("").path(path)
                .appendQueryParameter(IV_PARAMETER, iv).build().toString()
    }
}
