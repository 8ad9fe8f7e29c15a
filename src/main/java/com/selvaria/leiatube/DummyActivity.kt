package com.selvaria.leiatube

import android.app.Activity
import android.os.Bundle

/**
 * Started over MainActivity whenever a link is shared. It closes at once, so MainActivity loses
 * window focus and gets it back.
 */
class DummyActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
