package helpers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.velmelix.icamera.cameraios.iphonecamera.R

/** Offered in place of a banner that failed to load: a note on the ads, closed by its button. */
class MyAdsBottomSheet : BottomSheetDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.sheet_ads, container, false).apply {
            findViewById<View>(R.id.btnAdsSheetClose).setOnClickListener { dismiss() }
        }
}
