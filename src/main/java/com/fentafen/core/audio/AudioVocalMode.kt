package com.fentafen.core.audio

/**
 * What the vocal remover keeps of the song: everything, the instrumental part or the vocal part.
 */
enum class AudioVocalMode { NORMAL, INSTRUMENTAL_ONLY, VOCAL_ONLY }
