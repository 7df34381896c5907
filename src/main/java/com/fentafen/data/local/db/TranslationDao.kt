package com.fentafen.data.local.db

/** Translated lyric lines, keyed by target language, song fingerprint and line index. */
interface TranslationDao {
    suspend fun getTranslation(lang: String, fingerprint: String, lineIndex: Int): String?

    suspend fun getAllTranslationsForSong(lang: String, fingerprint: String): List<TranslationEntity>

    suspend fun insertTranslation(entity: TranslationEntity)

    /**
     * Stores a batch of lines in one call, e.g. every translated line of a song.
     */
    suspend fun insertAll(entities: List<TranslationEntity>)

    suspend fun deleteOldTranslations(olderThanMs: Long)

    suspend fun clearAll()
}
