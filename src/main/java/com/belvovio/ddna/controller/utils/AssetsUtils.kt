/*
 * Reads the bundled asset default_sites.txt through the application context, turns each literal
 * backslash-n sequence into a real newline, and parses the text as a JSON object. When that object
 * has a "countries" key, only that array is returned, as a string. On any exception the trace is
 * printed and whatever text was built so far is returned, which may be empty.
 */
package com.belvovio.ddna.controller.utils

import com.belvovio.ddna.Bit4Application
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import org.json.JSONObject

class AssetsUtils {

    companion object {

        @JvmStatic
        fun readDefaultSitesJsonFromAssets(): String {
            var json = ""
            val stringBuilder = StringBuilder()
            try {
                val context = Bit4Application.getAppContext()
                // Open your text file in assets folder
                val fis: InputStream = context.assets.open("default_sites.txt")

                val bufferedReader = BufferedReader(InputStreamReader(fis))
                var str: String? = null
                // Each line is re-joined with a newline, so the result ends with one extra
                // newline.
                while (bufferedReader.readLine()?.also { str = it } != null) {
                    stringBuilder.append(str).append("\n")
                }
                bufferedReader.close()
                val result = stringBuilder.toString()


                json = result.replace("\\n", "\n")

                val jsonObject = JSONObject(json)
                if(jsonObject.has("countries")) {
                    json = jsonObject.getJSONArray("countries").toString()
                }

            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }

            return json
        }
    }
}
