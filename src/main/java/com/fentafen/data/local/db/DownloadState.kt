package com.fentafen.data.local.db

/** Starea offline a fiecarui track:
 *  nu e descarcat, se descarca acum, sau e descarcat si poate fi redat offline. */
enum class DownloadState { STREAMING, DOWNLOADING, COMPLETED_OFFLINE }
