/*
 * Hosts an ERP page in a WebView. The companion's open resolves a handover URL on a background
 * thread from the stored ERP URL, token and scope, then starts this activity with that URL as an
 * extra. onCreate loads the URL, or restores the saved WebView state after the activity is
 * recreated. The client reports main-frame HTTP errors and clears the history once, after the
 * first page outside /app/enter/ finishes. WebView state is saved with the instance and destroyed
 * with the activity.
 */
package co.dravavik.causacion

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows an ERP page in a WebView.
 */
class ErpWebActivity : AppCompatActivity() {

    private lateinit var web: WebView
    /**
     * On restore this is set true up front, so a restored history is never cleared.
     */
    private var historyCleared = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_erp_web)
        web = findViewById(R.id.erpWeb)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // The marker is appended to the default agent string instead of replacing it.
            userAgentString = "$userAgentString DravavikCausacion/1"
        }
        web.webViewClient = object : WebViewClient() {
            override fun onReceivedHttpError(
                view: WebView, request: WebResourceRequest, response: WebResourceResponse,
            ) {
                // Only main-frame HTTP errors are reported.
                if (request.isForMainFrame) {
                    ErrorReporter.report(
                        this@ErpWebActivity, "warning", "web",
                        "HTTP ${response.statusCode} en ${request.url.path}",
                    )
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Once the page has left the /app/enter/ handover, clear the
                // history so that back does not step into it again.
                if (!url.contains("/app/enter/") && !historyCleared) {
                    historyCleared = true
                    view.clearHistory()
                }
            }
        }
        web.webChromeClient = WebChromeClient()

        findViewById<View>(R.id.erpWebClose).setOnClickListener { finish() }
        findViewById<View>(R.id.erpWebReload).setOnClickListener { web.reload() }

        // After recreation the restored WebView state is used and the URL extra is not loaded
        // again.
        if (savedInstanceState != null) {
            web.restoreState(savedInstanceState)
            historyCleared = true
            return
        }
        val url = intent.getStringExtra(EXTRA_URL)
        // Without a URL there is nothing to show, so the activity closes at once.
        if (url == null) { finish(); return }
        web.loadUrl(url)
    }

    @Deprecated("Back navigates inside the page first")
    override fun onBackPressed() {
        // Back steps through the page history first and closes the activity only when no earlier
        // page is left.
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        web.saveState(outState)
    }

    override fun onDestroy() {
        // The WebView is destroyed before super.onDestroy().
        web.destroy()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_URL = "url"

        /**
         * Resolve a handover URL off the main thread, then show the page in
         * this activity. Failures are reported and shown in a toast.
         */
        fun open(activity: Activity, adminPath: String? = null) {
            // The Store is created on the calling thread, but its values are read inside the
            // worker thread.
            val store = Store(activity)
            val handler = Handler(Looper.getMainLooper())
            android.widget.Toast.makeText(activity, R.string.view_opening, android.widget.Toast.LENGTH_SHORT).show()
            // A missing token is passed as an empty string, and the result comes back as a Result.
            Thread {
                val url = WebLink.erpPage(
                    store.erpUrl, store.token ?: "", adminPath,
                    store.userDbId, store.companyId,
                )
                // Starting the activity and showing toasts are posted to the main looper, because
                // the worker thread cannot touch the UI.
                handler.post {
                    url
                        .onSuccess {
                            activity.startActivity(
                                Intent(activity, ErpWebActivity::class.java)
                                    .putExtra(EXTRA_URL, it),
                            )
                        }
                        .onFailure {
                            ErrorReporter.report(
                                activity, "warning", "web",
                                "No se pudo abrir ${adminPath ?: "el ERP"}: ${it.message}",
                            )
                            // The long toast fills view_failed with the error message, or with an
                            // empty string when there is none.
                            android.widget.Toast.makeText(
                                activity,
                                activity.getString(R.string.view_failed, it.message ?: ""),
                                android.widget.Toast.LENGTH_LONG,
                            ).show()
                        }
                }
            }.start()
        }
    }
}
