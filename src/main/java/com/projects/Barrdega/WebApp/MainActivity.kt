package com.projects.Barrdega.WebApp

import android.content.Context
import android.graphics.PorterDuff
import android.net.ConnectivityManager
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Remove the default title bar and show the activity fullscreen
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // Set the Content View to the layout that contains the WebView
        setContentView(R.layout.activity_main)

        // The content view is already set, so the offline branch can find and hide lytContent and
        // show lbl_no_internet.
        if (isInternetAvailable()) {
            // Check if we need to show the default dialog about loading a URL
            // by reading the SharedPreferences to see if the value for
            // show_dialog key is set to true
            val sharedPrefs = getPreferences(Context.MODE_PRIVATE)

            // The default is true, so the dialog appears on first launch. Only a correct password
            // sets it to false, and the code here never sets it back.
            if (sharedPrefs.getBoolean("show_dialog", true)) {
                showChangeUrlDialog()
            } else {
                loadWebPage()
            }
        } else {
            // With no Internet access we get rid of the current
            // content view and just display a message saying that
            // Internet Access is required.
            findViewById<LinearLayout>(R.id.lytContent).visibility = View.GONE
            findViewById<TextView>(R.id.lbl_no_internet).visibility = View.VISIBLE
        }
    }

    private fun showChangeUrlDialog() {
        // Setup the AlertDialog with its Title, Content View Layout
        // and click listener for the OK button.
        val builder = AlertDialog.Builder(this)
        // The root is null because the dialog supplies the parent view.
        val dialogView = layoutInflater.inflate(R.layout.dialog_change_url, null)

        builder.setTitle("Cambiar URL")
        builder.setView(dialogView)

        // We have to access the EditTexts in the dialog layout using the
        // dialogView that was inflated by the LayoutInflator so we can check
        // the password and save the typed text as the new URL for the WebView.
        builder.setPositiveButton("Cambiar") { _, _ ->
            val strPassword = dialogView.findViewById<EditText>(R.id.textPassword).text.toString()

            if (strPassword == "PASSWORD_PLACEHOLDER") {
                val appUrl = dialogView.findViewById<EditText>(R.id.textNewUrl).text.toString()
                // An empty URL is not saved, so the dialog shows again.
                if (appUrl.isBlank()) return@setPositiveButton

                val sharedPrefs = getPreferences(Context.MODE_PRIVATE)
                val editor = sharedPrefs.edit()
                editor.putString("app_url", appUrl)
                editor.putBoolean("show_dialog", false)
                // commit() writes synchronously, so app_url is stored before the dismiss listener
                // calls loadWebPage().
                editor.commit()
            } else {
                Toast.makeText(this@MainActivity, "Contraseña incorrecta", Toast.LENGTH_LONG).show()
                // This opens a fresh dialog. The current one still closes like any button press,
                // so its dismiss listener also runs.
                showChangeUrlDialog()
            }
        }

        // The click listener for the Cancel button just needs to
        // make a call to loadWebPage() method as it will load the
        // saved URL or the default one.
        builder.setNegativeButton("Cancelar") { _, _ ->
            loadWebPage()
        }

        // This fires after every close, including after "Cambiar". That is how a newly saved URL
        // gets loaded. A cancel runs both this and the negative handler.
        builder.setOnDismissListener { loadWebPage() }

        builder.show()
    }

    private fun loadWebPage() {
        // Setup the loading content so the user knows we are
        // trying to load a page
        findViewById<ProgressBar>(R.id.progressBar)
            .indeterminateDrawable
            .setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_IN)
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        // Disable the built-in zoom controls
        findViewById<WebView>(R.id.webView).settings.builtInZoomControls = false

        // Set the WebView Client so that when the page is done loading
        // we can remove the loading view
        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {

            // This is called for every finished load, including navigation inside the page.
            override fun onPageFinished(view: WebView?, url: String?) {
                // Hide the loading view
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                super.onPageFinished(view, url)
            }
        }
        findViewById<WebView>(R.id.webView).webChromeClient = object : WebChromeClient() {}

        // Enable Javascript as it is disabled by default
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true

        // Load the URL the user set in the dialog or the default URL
        val sharedPrefs = getPreferences(Context.MODE_PRIVATE)
        // The default applies only when app_url was never saved.
        val appUrl = sharedPrefs.getString("app_url", "https://www.webapp.example/")

        findViewById<WebView>(R.id.webView).loadUrl(appUrl)
    }

    private fun isInternetAvailable(): Boolean {
        return try {
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connectivityManager.activeNetworkInfo
            // activeNetworkInfo is null when there is no default network. Any failure while
            // querying is reported as offline.
            networkInfo != null && networkInfo.isConnected
        } catch (e: Exception) {
            false
        }
    }
}
