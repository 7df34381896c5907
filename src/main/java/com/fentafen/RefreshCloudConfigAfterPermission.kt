/*
 * Refreshes the cloud config with the activity's OkHttpClient; runCatching keeps any thrown
 * failure from reaching the caller.
 */
package com.fentafen

import com.fentafen.data.remote.CyroCloudConfig

internal suspend fun refreshCloudConfigAfterPermission(activity: MainActivity) {
    runCatching {
        CyroCloudConfig.refreshNow(
            context = activity,
            client = activity.dependencies.okHttpClient,
        )
    }
}
