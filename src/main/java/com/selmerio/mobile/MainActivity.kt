package com.selmerio.mobile

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.widget.TextView

/** Acilis ekrani: oyun kodunu yukler, tanilari gosterir, acilis basarili olunca bootOk. */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CodeLoader.load(this)
        setContentView(TextView(this).apply { text = CodeLoader.info(this@MainActivity, Build.SUPPORTED_ABIS[0]) })
        CodeLoader.bootOk(this)
    }
}
