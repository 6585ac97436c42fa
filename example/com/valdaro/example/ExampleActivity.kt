/*
 * Starts the example: checks for an update, then shows the home page.
 */
package com.valdaro.example

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.valdaro.ext.WebviewTool
import com.valdaro.ext.v2.ContentPage

class ExampleActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WebviewTool.checkUpdate(this)
        // Only on a fresh start, because after recreation the restored page already holds
        // PAGE_TAG.
        if (savedInstanceState == null) {
            ContentPage.instance(HOME).show(supportFragmentManager, PAGE_TAG)
        }
    }

    companion object {
        const val HOME = "https://example.com/"
        const val PAGE_TAG = "page"
    }
}
