package com.example.iaplibrary.model

/** A subscription offer and the token that buys it. */
data class SubModel(val typeSub: TypeSub, val offerIdToken: String)
