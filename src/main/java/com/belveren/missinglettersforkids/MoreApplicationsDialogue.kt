/*
 * Shows a grid of other apps in a window sized to most of the screen, fills it from a JSON list,
 * and opens the picked app's store page. onCreate decrypts the list address, reads the OFFLINE
 * extra, wires up the grid and buttons, then calls loadMoreApps. Its task reads either the bundled
 * asset or the network JSON off the main thread. Back on the main thread, it turns each array
 * entry into an item in moreAppsList, which the adapter shares. The two buttons close the activity
 * with different result codes.
 */
package com.belveren.missinglettersforkids

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

import org.json.JSONArray
import org.json.JSONException

class MoreApplicationsDialogue : AppCompatActivity() , AdapterView.OnItemClickListener
{
    private lateinit var app: MainTTSApplication
    private lateinit var moreAppsGrid: GridView
    // Base64 AES ciphertext that onCreate decrypts into moreAppsUrl, using the key built from the
    // application's fragments.
    private var encryptedUrl = "sHkPlLLiGfSPY7C1Z0wknsxCYdaDPXwYHNlieVGc4TvkDW8QjyjA9tfrzQquJvK9kNVgQYKtDjtUftOrurY+aQ=="
    private var moreAppsUrl: String? = ""
    // The backing list handed to the adapter in onCreate; onPostExecute appends to it and then
    // notifies the adapter.
    private val moreAppsList = ArrayList<MoreAppImgItem>()
    // Starts as true and is replaced from the OFFLINE intent extra; it chooses asset or network
    // loading and sets isLocalImage on each item.
    private var offline:Boolean = true
    // Returned by both loaders when reading fails.
    private var fallbackJson:String = ""
    private lateinit var moreAppsAdapter: MoreApplicationAdapter
    private lateinit var exitButton: Button
    private lateinit var cancelButton: Button
    private lateinit var titleImage: ImageView

    companion object AesDecryptor
    {
        // Decrypts Base64 AES text with the seed as key; returns null if that fails.
        fun decrypt(seed: String, encryptedText: String?): String? {
            var result: String? = null
            try {
                // The seed's bytes in the platform default charset form the key, so their length
                // must be a valid AES key size or init throws and null is returned; the cipher
                // uses the provider's default mode and padding.
                val sks = SecretKeySpec(seed.toByteArray(), "AES")
                val cipher = Cipher.getInstance("AES")
                cipher.init(Cipher.DECRYPT_MODE, sks)
                result = String(cipher.doFinal(Base64.decode(encryptedText, Base64.DEFAULT)), StandardCharsets.UTF_8)
            } catch (e: Exception) {
            }
            return result
        }
    }

    override fun onBackPressed()
    {
        // Back is ignored; the dialogue closes only through its buttons.
    }

    private fun loadMoreApps(moreAppsUrl: String?)
    {
        class LoadTask : CoroutinesAsyncTask<Void?, Void?, String?>() {
            override fun doInBackground(vararg params: Void?): String? {
                var result: String? = null
                // In offline mode the network is never used; online, a null moreAppsUrl from a
                // failed decrypt makes URL throw, and the catch turns that into fallbackJson.
                if(offline) result = loadOfflineJson()
                else {
                    try {
                        val url = URL(moreAppsUrl)
                        val connection = url.openConnection() as HttpURLConnection
                        val reader = BufferedReader(InputStreamReader(connection.inputStream))
                        val sb = StringBuilder()
                        var line: String? = null
                        // Lines are joined without separators, which the JSON parser tolerates.
                        while (reader.readLine().also { line = it } != null) {
                            sb.append(line)
                        }
                        result = sb.toString().trim()
                    } catch (e: Exception) {
                        result = fallbackJson
                    }
                }
                return result
            }

            override fun onPostExecute(result: String?) {
                // Null or empty text leaves the grid unchanged.
                if (result != null && result.isNotEmpty()) {
                    try {
                        // If a JSONException occurs partway, the items already added stay and the
                        // grid is still refreshed.
                        val jArr = JSONArray(result)
                        for (i in 0 until jArr.length()) {
                            val item = MoreAppImgItem()
                            val jObj = jArr.getJSONObject(i)
                            // Any backslash left in the image name is dropped, so a\b becomes ab.
                            item.imageName = jObj.getString("img").replace("\\", "")
                            item.name = jObj.getString("title")
                            item.playStoreUrl = jObj.getString("playstore")
                            item.isLocalImage = offline
                            moreAppsList.add(item)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    moreAppsAdapter.notifyDataSetChanged()
                    moreAppsGrid.invalidateViews()
                }
            }
        }
        LoadTask().execute()
    }

    fun loadOfflineJson():String 
    {
        try {
            val inputStream: InputStream = assets.open("offline_moreapps.json")
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            return String(buffer, StandardCharsets.UTF_8)
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
        // Reached only when opening or reading the asset throws IOException.
        return fallbackJson
    }

    override fun onCreate(savedInstanceState: Bundle?) 
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.moreapplications_main)
        app = applicationContext as MainTTSApplication
        // The decryption key is assembled from fragments held by the application.
        val combinedStr = StringBuilder().append(app.fragmentH).append(app.fragmentD).append(app.fragmentG).append(app.fragmentI).append(app.fragmentF).append(app.fragmentZ).append(app.fragmentL).append(app.fragmentA).append(app.fragmentB).append(app.fragmentN).append(app.fragmentE).append(app.fragmentJ).append(app.fragmentC).append(app.fragmentK).append(app.fragmentY).append(app.fragmentM).toString()
        moreAppsUrl = MoreApplicationsDialogue.decrypt(combinedStr, encryptedUrl)
        // A missing extra counts as offline.
        offline = intent.getBooleanExtra("OFFLINE", true)
        moreAppsGrid = findViewById(R.id.MoreAppsGV)
        moreAppsAdapter = MoreApplicationAdapter(this, R.layout.moreapplications_items, moreAppsList)
        moreAppsGrid.adapter = moreAppsAdapter
        moreAppsGrid.onItemClickListener = this
        titleImage = findViewById(R.id.iv_title)
        exitButton = findViewById(R.id.btnExit)
        exitButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Exit reports code 555 and Cancel reports 556, each with an empty Intent, so the
                // caller can tell them apart.
                setResult(555, Intent())
                finish()
            }
        })
        cancelButton = findViewById(R.id.btnCancel)
        cancelButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                setResult(556, Intent())
                finish()
            }
        })
        val displayHeight = resources.displayMetrics.heightPixels
        val displayWidth = resources.displayMetrics.widthPixels
        // For example, on a 1080 by 1920 screen the window becomes 1026 by 1728 pixels.
        window.setLayout((0.95 * displayWidth).toInt(), (0.9 * displayHeight).toInt())
        // Called last so the adapter and grid exist when onPostExecute updates them.
        loadMoreApps(moreAppsUrl)
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long)
    {
        // Without a network the store link is not opened; a non-cancelable alert with a single OK
        // button is shown instead.
        if (app.isNetworkAvailable()) {
            val moreAppImgItem: MoreAppImgItem = moreAppsGrid.adapter.getItem(position) as MoreAppImgItem
            val playIntent = Intent(Intent.ACTION_VIEW)
            playIntent.data = Uri.parse(moreAppImgItem.playStoreUrl)
            startActivity(playIntent)
        } else {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("No Internet!")
            builder.setIcon(R.drawable.nointernet)
            builder.setMessage("You are not connected to internet.")
            builder.setPositiveButton("OK", null)
            builder.setCancelable(false)
            builder.create().show()
        }
    }
}
