/*
 * Exercises the library's content provider at PROVIDER through the platform ContentResolver, after
 * startIap has set the library up. One test runs the get-all-info call and then reads the
 * key/value rows that query returns. The other checks that each trigger call answers with a
 * "success" bundle and shows the expected toast, and that an unknown method gets no bundle.
 * settle() runs after every test.
 */
package com.example.iaplibrary.utils

import android.app.Application
import android.os.Bundle
import com.example.iaplibrary.CONFIG
import com.example.iaplibrary.PROVIDER
import com.example.iaplibrary.settle
import com.example.iaplibrary.startIap
import com.example.iaplibrary.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProviderBridgeDebugTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @After
    fun settled() = settle()

    /**
     * Sends the method name with a null argument and optional extras, and returns the provider's
     * Bundle. That Bundle is null for a method the provider does not handle, as the last assertion
     * shows.
     */
    private fun call(method: String, extras: Bundle? = null) = app.contentResolver.call(PROVIDER, method, null, extras)

    @Test
    fun queryReturnsTheInfoCachedByGetAllInfo() {
        // startIap must run first; the provider's calls depend on the library being started.
        startIap(app)
        assertTrue(call("METHOD_TRIGGER_GET_ALL_INFO")!!.getBoolean("success"))
        val rows = mutableMapOf<String, String>()
        // Each cursor row is a pair: column 0 is the key and column 1 is the value. A repeated key
        // keeps its last value.
        app.contentResolver.query(PROVIDER, null, null, null, null)!!.use {
            while (it.moveToNext()) rows[it.getString(0)] = it.getString(1)
        }
        // "[]" is an empty JSON array, because nothing has been bought in this setup.
        assertEquals("[]", rows["list_purchased"])
        assertTrue(rows["all_product"]!!.contains("\"productId\":\"removead\""))
        assertTrue(rows["all_product"]!!.contains("\"productId\":\"removeadnosale\""))
        assertEquals(CONFIG, rows["path_id_config"])
        assertEquals("false", rows["is_debug"])
        assertEquals("4000", rows["timeout"])
        assertEquals("7.1.1", rows["version"])
        // Only the key's presence is checked, because its value changes with the time of the run.
        assertTrue(rows.containsKey("time_update"))
    }

    @Test
    fun callsStartTheirWorkAndReportIt() {
        startIap(app)
        assertTrue(call("METHOD_TRIGGER_RE_FETCH_ALl_DATA_INFO")!!.getBoolean("success"))

        assertTrue(call("METHOD_TRIGGER_CANCEL_IAP_LIFETIME")!!.getBoolean("success"))
        // The cancel work ends asynchronously, so the test polls until a toast appears before it
        // reads the text.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Huỷ các gói  thành công !", ShadowToast.getTextOfLatestToast())

        val byId = Bundle().apply { putString("product_id", "removead") }
        assertTrue(call("METHOD_TRIGGER_CANCEL_IAP_LIFETIME_BY_ID", byId)!!.getBoolean("success"))
        // Waiting for a count of 2 matters: the earlier toast is still the latest one until the
        // second toast arrives.
        waitFor { ShadowToast.shownToastCount() == 2 }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Huỷ gói removead thất bại"))
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("code = ITEM_NOT_OWNED !"))

        // With no extras there is no "product_id", so the call fails and the message ends with an
        // empty id.
        val noId = call("METHOD_TRIGGER_CANCEL_IAP_LIFETIME_BY_ID")!!
        assertFalse(noId.getBoolean("success"))
        assertEquals("Không tìm thấy productID = ", noId.getString("message"))

        assertNull(call("UNKNOWN"))
    }
}
