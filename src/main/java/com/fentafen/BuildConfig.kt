package com.fentafen

/**
 * Build constants. VERSION_NAME matches android:versionName in the manifest.
 */
object BuildConfig {
    /**
     * A plain string with no build step behind it. Bump it by hand together with the manifest.
     */
    const val VERSION_NAME = "1.0.0"
}
