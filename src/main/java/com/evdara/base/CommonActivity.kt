/*
 * Base activity that owns one lazily built loading dialog, which cannot be cancelled and has a
 * transparent background. The dialog is reused across show calls and dismissed when the activity
 * is destroyed.
 */
package com.evdara.base

import android.app.Dialog
import android.os.Bundle
import android.os.PersistableBundle
import android.support.v7.app.AppCompatActivity

import com.evdara.R

open class CommonActivity : AppCompatActivity() {

    /**
     * Null until the first showLoadingDialog; kept afterwards so later calls reuse the same
     * dialog.
     */
    var dialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
    }

    fun showLoadingDialog() {
        if (dialog == null) {
            dialog = Dialog(this@CommonActivity,R.style.progress_dialog)
            dialog?.setContentView(R.layout.component_dialog)
            dialog?.setCancelable(false)
            dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        }
        dialog?.show()
    }

    fun dismissLoadingDialog() {
        // If dismiss throws, the reference is dropped so the next show builds a new dialog.
        try {
            dialog?.dismiss()
        } catch (e:Exception) {
            dialog = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        dismissLoadingDialog()
    }
}
