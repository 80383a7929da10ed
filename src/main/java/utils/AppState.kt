package utils

import common.AdState

/** The settings screen's state for this run of the app. */
object AppState {
    private var showPremiumSheet = true
    private var rewardLoading = false
    private var showNotice = true
    private var purchased = false
    private var removeAdPrice = ""
    private var removeAdNoSalePrice = ""

    fun setShowPremiumSheet(show: Boolean) {
        showPremiumSheet = show
    }

    fun shouldShowPremiumSheet() = showPremiumSheet

    fun setRewardLoading(loading: Boolean) {
        rewardLoading = loading
    }

    fun isRewardLoading() = rewardLoading

    /** The screens' one flag for "the user left through an ad": AdState.isAdBlocked. */
    fun setSkipResumeAd(skip: Boolean) {
        AdState.isAdBlocked = skip
    }

    fun setRemoveAdPrice(price: String) {
        removeAdPrice = price
    }

    fun setRemoveAdNoSalePrice(price: String) {
        removeAdNoSalePrice = price
    }

    /** The price now; "null" (a product without details) shows as nothing. */
    fun getPriceText() = removeAdPrice.takeIf { it != "null" } ?: ""

    /** The price without the sale. */
    fun getOriginalPriceText() = removeAdNoSalePrice.takeIf { it != "null" } ?: ""

    fun isShowNotice() = showNotice

    fun setShowNotice(show: Boolean) {
        showNotice = show
    }

    fun setPurchased(value: Boolean) {
        purchased = value
    }
}
