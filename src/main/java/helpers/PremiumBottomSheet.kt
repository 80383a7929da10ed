/*
 * A bottom sheet whose single button asks the host activity to start the purchase and then closes.
 */
package helpers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.velmelix.icamera.cameraios.iphonecamera.MainActivity
import com.velmelix.icamera.cameraios.iphonecamera.R

/** The premium offer: its button starts the remove-ads purchase. */
class PremiumBottomSheet : BottomSheetDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.sheet_premium, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Because of the safe cast, the button only closes the sheet when the host is not
        // MainActivity; the sheet never waits for the purchase result.
        view.findViewById<View>(R.id.btnPremiumBuy).setOnClickListener {
            (activity as? MainActivity)?.startPurchase()
            dismiss()
        }
    }
}
