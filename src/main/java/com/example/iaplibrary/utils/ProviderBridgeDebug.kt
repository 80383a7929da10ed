/*
 * Publishes in-app purchase state through a content provider. A string key/value cache is rebuilt
 * from IapConnectorV2 and served by query as a two-column cursor. On creation the provider
 * subscribes to purchaseCache and purchasesFlow, and each update rebuilds the cache and notifies
 * observers of authorityUri. The call method handles four method names: cancel all lifetime
 * purchases, cancel one by product id, restart the purchase check, or rebuild the cache. Each of
 * these answers with a Bundle holding a success flag.
 */
package com.example.iaplibrary.utils

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import com.example.iaplibrary.IapConnectorV2
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.AppLogger
import logging.CrashReporter
import java.util.concurrent.ConcurrentHashMap

class ProviderBridgeDebug : ContentProvider() {
    /**
     * Computed once on first use from the host package name. notifyUriChanged signals this URI
     * after each rebuild.
     */
    val authorityUri: Uri by lazy {
        Uri.parse("content://${context?.packageName}.hdteam.iap.provider")
    }
    /**
     * Placed in scope so a failure in the collecting coroutine is logged instead of reaching the
     * thread's default handler.
     */
    private val exceptionHandler = LoggingExceptionHandler(CoroutineExceptionHandler)
    val scope: CoroutineScope by lazy {
        CoroutineScope(Dispatchers.IO + exceptionHandler)
    }

    companion object {
        private const val TAG = "ProviderBridgeDebug"
        /**
         * Lives in the companion, so every instance shares it. It is written by the LiveData
         * observer, the flow collector and call, and read by query.
         */
        val cache = ConcurrentHashMap<String, String>()
        /**
         * Method names that call recognises. Any other name falls through to ContentProvider.call.
         */
        private const val METHOD_TRIGGER_GET_ALL_INFO = "METHOD_TRIGGER_GET_ALL_INFO"
        private const val METHOD_TRIGGER_CANCEL_IAP_LIFETIME =
            "METHOD_TRIGGER_CANCEL_IAP_LIFETIME"
        private const val METHOD_TRIGGER_CANCEL_IAP_LIFETIME_BY_ID =
            "METHOD_TRIGGER_CANCEL_IAP_LIFETIME_BY_ID"
        private const val METHOD_TRIGGER_RE_FETCH_ALl_DATA_INFO =
            "METHOD_TRIGGER_RE_FETCH_ALl_DATA_INFO"

        private const val KEY_SUCCESS = "success"
        private const val KEY_MESSAGE = "message"
        private const val PRODUCT_ID_KEY = "product_id"
    }


    /**
     * If registration throws, the error is reported and true is still returned. The provider then
     * serves whatever the cache holds, possibly nothing.
     */
    override fun onCreate(): Boolean {
        try {
            IapConnectorV2.instance.purchaseCache.observeForever { list ->
                if (list != null) {
                    cacheAllInfo()
                }
            }
            // collect suspends for the flow's lifetime. Each emission, including null, triggers
            // cacheAllInfo through IapListCollector.
            scope.launch {
                IapConnectorV2.instance.purchasesFlow.collect(IapListCollector(this@ProviderBridgeDebug))
            }
        } catch (e: Throwable) {
            CrashReporter.report(e)
        }
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        // Uri, projection, selection and sort order are ignored. Before the first rebuild the
        // cursor is empty. Iteration is weakly consistent, so a concurrent rebuild may mix old and
        // new values.
        val cursor = MatrixCursor(arrayOf("key", "value"))
        cache.forEach { (key, value) ->
            cursor.addRow(arrayOf(key, value))
        }
        return cursor
    }

    /**
     * Writes are not supported: insert returns null, and update and delete report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String?>?,
    ): Int = 0

    override fun delete(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<out String?>?,
    ): Int = 0

    override fun getType(uri: Uri): String? = null
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        return try {
            when (method) {
                METHOD_TRIGGER_CANCEL_IAP_LIFETIME -> {
                    // Success only means the cancel request was issued without throwing. The real
                    // outcome arrives later as a toast from the callbacks.
                    val isSucess = try {
                        cancelLifetimePurchases()
                        true
                    } catch (e: Exception) {
                        false
                    }
                    Bundle().apply {
                        putBoolean(KEY_SUCCESS, isSucess)
                    }
                }

                METHOD_TRIGGER_CANCEL_IAP_LIFETIME_BY_ID -> {
                    val result = try {
                        // A missing extras bundle or key becomes an empty id, which selects the
                        // failure branch; its message then shows an empty id.
                        val productId = extras?.getString(PRODUCT_ID_KEY) ?: ""
                        when (productId.isNotEmpty()) {
                            true -> {
                                cancelPurchaseById(productId)
                                Bundle().apply {
                                    putBoolean(KEY_SUCCESS, true)
                                }
                            }

                            else -> {
                                Bundle().apply {
                                    putBoolean(KEY_SUCCESS, false)
                                    putString(
                                        KEY_MESSAGE,
                                        "Không tìm thấy productID = $productId",
                                    )
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // A throw while cancelling yields null, which becomes a plain failure
                        // bundle with no message.
                        null
                    }
                    result ?: Bundle().apply {
                        putBoolean(KEY_SUCCESS, false)
                    }
                }

                METHOD_TRIGGER_RE_FETCH_ALl_DATA_INFO -> {
                    val isSucess = try {
                        // Success means only that restarting the connector's purchase check did
                        // not throw.
                        IapConnectorV2.instance.startCheckTimeout()
                        true
                    } catch (e: Exception) {
                        false
                    }
                    Bundle().apply {
                        putBoolean(KEY_SUCCESS, isSucess)
                    }
                }

                METHOD_TRIGGER_GET_ALL_INFO -> {
                    val isSucess = try {
                        // cacheAllInfo catches every Throwable itself, so this branch reports
                        // true.
                        cacheAllInfo()
                        true
                    } catch (e: Exception) {
                        false
                    }
                    Bundle().apply {
                        putBoolean(KEY_SUCCESS, isSucess)
                    }
                }

                else -> super.call(method, arg, extras)
            }
        } catch (e: Exception) {
            // Exceptions escaping the per-branch catches are recorded, and the default
            // ContentProvider.call result is returned.
            CrashReporter.record(e)
            super.call(method, arg, extras)
        }
    }

    fun showToast(message: String) {
        // Does nothing when the provider has no context.
        context?.let {
            Toast.makeText(it, message, Toast.LENGTH_LONG).show()
        }
    }

    fun cancelLifetimePurchases() {
        // Both callbacks end by restarting the purchase check. The success toast lists the
        // cancelled product ids joined with commas, for example "a,b".
        IapConnectorV2.instance.cancelAllLifetime({ listProductID ->
            val listProduct = listProductID.map { it.productId }
                .joinToString(",")
            showToast(
                "Huỷ các gói $listProduct thành công !",
            )
            IapConnectorV2.instance.startCheckTimeout()
        }, { mess, code ->
            showToast(
                "Huỷ các gói IAP thất bại message = $mess code = ${
                    IapConnectorV2.instance.getResponseCodeName(code)
                } !",
            )
            IapConnectorV2.instance.startCheckTimeout()

        })
    }


    fun cancelPurchaseById(p: String) {
        // Same flow as cancelLifetimePurchases, but for one product id, which is shown in both
        // toasts.
        IapConnectorV2.instance.cancelLifetimeById(
            p, {
                showToast(
                    "Huỷ gói $p thành công !",
                )
                IapConnectorV2.instance.startCheckTimeout()
            }, { mess, code ->
                showToast(
                    "Huỷ gói $p thất bại message = $mess code = ${
                        IapConnectorV2.instance.getResponseCodeName(code)
                    } !",
                )
                IapConnectorV2.instance.startCheckTimeout()
            },
        )
    }

    fun notifyUriChanged() {
        // Lets observers of authorityUri know the cache changed so they can query again.
        context?.contentResolver?.notifyChange(authorityUri, null)
    }


    /**
     * Writes the purchased items, all products, the config path, the local-config flag, the
     * timeout and a fixed version string. Keys are overwritten and never cleared. A throw stops
     * the rebuild midway, keeps the keys already written, skips the notification and is ignored.
     */
    fun cacheAllInfo() {
        try {
// 1. Lấy trạng thái IAP hiện tại
            val listIap = IapConnectorV2.instance.purchasesFlow.value.filter { it.isPurchase }


// 2. Ghi vào cache lưu
            putCacheValue("list_purchased", toJson(listIap))
            putCacheValue("all_product", toJson(IapConnectorV2.instance.purchases))
            putCacheValue("path_id_config", IapConnectorV2.instance.configPath.toString())
            putCacheValue("is_debug", IapConnectorV2.instance.isLocalConfigEnabled.toString())
            putCacheValue("timeout", IapConnectorV2.instance.timeoutCheckPurchase.toString())
            putCacheValue("version", "7.1.1")
            // Logs the whole map after every rebuild.
            AppLogger.info(TAG, "getAllInfoIAP: $cache")
            notifyUriChanged()
        } catch (e: Throwable) {
        }
    }

    /**
     * If serialization fails, the exception message, or an empty string, is stored in place of
     * JSON under the same key.
     */
    fun toJson(value: Any): String {
        return try {
            Gson().toJson(value)
        } catch (e: Exception) {
            e.message ?: ""
        }
    }

    fun putCacheValue(key: String, value: String) {
        // Stamped before each key. After a rebuild it holds the time of the last write, and a
        // reader may see the stamp before the value lands.
        cache["time_update"] = System.currentTimeMillis().toString()
        cache[key] = value
    }

}
