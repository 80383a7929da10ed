package common

/** Ad state shared by the screens. */
object AdState {
    /** Set when the user leaves the app through an ad or the share sheet; cleared on return. */
    var isAdBlocked = false
}
