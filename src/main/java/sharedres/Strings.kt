package sharedres

import shared.R

object Strings {
    @JvmField val share_via = R.string.share_via
}
