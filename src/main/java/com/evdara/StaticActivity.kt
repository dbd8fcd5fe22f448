/*
 * Displays a web page inside this app's WebView and titles the screen with the page's own title
 * once it has loaded. Callers open it only through start(), which stores the address under the
 * "url" extra that onCreate reads back.
 */
package com.evdara

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.evdara.base.BaseActivity
import kotlinx.android.synthetic.main.activity_static.*

/**
 * Shows one of the host's pages (FAQ, about, insurance, agreements) in a WebView.
 */
class StaticActivity : BaseActivity() {

    companion object {
        fun start(context: Context, url: String) {
            val intent = Intent(context, StaticActivity::class.java)
            intent.putExtra("url", url)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_static)
        nav_bar.setLeftOnClickListener {
            finish()
        }
        // Links stay inside this view, and the loaded page's own title names the screen.
        id_static_web_view.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // A page without a title, or a null view, leaves the bar's title empty.
                nav_bar.setTitle(view?.title ?: "")
            }
        }
        id_static_web_view.loadUrl(intent.getStringExtra("url") ?: "")
    }
}
