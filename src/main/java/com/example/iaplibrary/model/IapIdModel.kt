package com.example.iaplibrary.model

import android.content.Context
import com.google.gson.Gson

/** One product of the config: its id and its type ("inapp" or "subs"). */
data class IapIdModel(val idProduct: String, val type: String) {
    companion object {
        /** Reads the config, a JSON list of {"idProduct", "type"} in the app's assets at [path]. */
        fun getDataInput(context: Context, path: String): List<IapIdModel> =
            context.assets.open(path).bufferedReader().use {
                Gson().fromJson(it, Array<IapIdModel>::class.java).toList()
            }
    }
}
