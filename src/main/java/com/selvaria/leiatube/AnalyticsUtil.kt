package com.selvaria.leiatube

import android.content.Context
import android.util.Log

/**
 * Records app events by name with their parameters. No analytics service is available, so each
 * event is written to the log under the tag "AnalyticsUtil".
 */
object AnalyticsUtil {
    private const val TAG = "AnalyticsUtil"

    fun logEvent(context: Context, name: String, params: Map<String, String?>) {
        Log.i(TAG, "$name ${context.packageName} $params")
    }
}
