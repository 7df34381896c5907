package com.fentafen.core.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Online while the system has a default network; follows it through the default-network callback
 * for the life of the process.
 */
class ConnectivityMonitor(context: Context) {
    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val online = MutableStateFlow(connectivityManager.activeNetwork != null)

    init {
        connectivityManager.registerDefaultNetworkCallback(
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    online.value = true
                }

                // For the default-network callback this comes only when no default network is left.
                override fun onLost(network: Network) {
                    online.value = false
                }
            },
        )
    }

    fun isOnline(): StateFlow<Boolean> = online.asStateFlow()
}
