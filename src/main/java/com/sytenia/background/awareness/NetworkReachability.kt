/*
 * Answers from ConnectivityManager, read afresh on each access.
 */
package com.sytenia.background.awareness

import android.content.Context
import android.net.ConnectivityManager

/**
 * Tells whether the device has a connected network.
 */
class NetworkReachability(context: Context) {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * False when there is no active network.
     */
    val isNetworkReachable: Boolean
        get() = connectivityManager.activeNetworkInfo?.isConnected == true
}
