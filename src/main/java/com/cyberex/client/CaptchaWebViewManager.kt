package com.cyberex.client

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Captcha mode "wv": the VK captcha page runs in an off-screen WebView; once it redirects with a
 * success_token, the token goes back to the client that asked.
 */
object CaptchaWebViewManager {
    private val main = Handler(Looper.getMainLooper())
    private var webView: WebView? = null

    @SuppressLint("SetJavaScriptEnabled")
    internal fun solve(context: Context, identity: TunnelManager.ProcessIdentity, redirectUri: String, sessionToken: String) {
        main.post {
            webView?.destroy()
            webView = WebView(context).apply {
                settings.javaScriptEnabled = true
                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        val token = request.url.getQueryParameter("success_token") ?: return false
                        TunnelManager.answerCaptcha(identity, sessionToken, token)
                        onTunnelStop()
                        return true
                    }
                }
                loadUrl(redirectUri)
            }
        }
    }

    fun onTunnelStop() {
        main.post {
            webView?.destroy()
            webView = null
        }
    }
}

/**
 * Manual captcha: the request waits in [request] until the user solves the page it names and
 * [submit] hands the success token to the client.
 */
object ManualCaptchaWebViewManager {
    data class Request(val redirectUri: String, val sessionToken: String)

    val request = MutableStateFlow<Request?>(null)
    @Volatile private var identity: TunnelManager.ProcessIdentity? = null

    internal fun show(identity: TunnelManager.ProcessIdentity, redirectUri: String, sessionToken: String) {
        this.identity = identity
        request.value = Request(redirectUri, sessionToken)
    }

    fun submit(successToken: String) {
        val pending = request.value ?: return
        identity?.let { TunnelManager.answerCaptcha(it, pending.sessionToken, successToken) }
        cancelCaptcha()
    }

    fun cancelCaptcha() {
        request.value = null
        identity = null
    }
}
