package com.fentafen.data.player

import androidx.media3.datasource.DataSource
import com.fentafen.core.security.CryptoManager

/**
 * Factory que crea fuentes de datos capaces de desencriptar en el stream
 */
class EncryptedDataSourceFactory(
    private val cryptoManager: CryptoManager
) : DataSource.Factory {

    /**
     * Each call returns a new source sharing the single CryptoManager.
     */
    override fun createDataSource(): DataSource {
        return EncryptedDataSource(cryptoManager)
    }
}
