package com.brinovia.feasyhome.view

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import android.webkit.WebViewClient

/** A WebView that shows a page given by [setUrl] and keeps the links it follows inside itself. */
class MyWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr) {

    init {
        // A client that does not override URL loading makes the WebView load links itself
        // instead of handing them to a browser.
        webViewClient = WebViewClient()
    }

    fun setUrl(url: String) {
        // Each call starts loading at once and replaces the page shown.
        loadUrl(url)
    }
}
