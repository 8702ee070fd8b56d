package com.ixbevan.borough

import android.webkit.CookieManager
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** The guest's profile and the board, read from the games host with the WebView's cookies. */
internal object PlayerRepository {
    /** The games host; the start and the tests point it at the stand-in on this machine. */
    @Volatile
    var host = "https://games.example"

    fun profile(): JSONObject = get("/api/profile")

    fun board(): JSONObject = get("/api/board")

    private fun get(path: String): JSONObject {
        val connection = URL(host + path).openConnection() as HttpURLConnection
        try {
            CookieManager.getInstance().getCookie(host)?.let { connection.setRequestProperty("Cookie", it) }
            if (connection.responseCode != 200) throw IOException("HTTP ${connection.responseCode} for $path")
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }
}
