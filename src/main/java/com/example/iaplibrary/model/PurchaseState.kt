/*
 * Turns a nullable integer purchase state into PENDING, PURCHASED or NOT.
 */
package com.example.iaplibrary.model

enum class PurchaseState {
    PENDING, PURCHASED, NOT;

    companion object {
        fun toMyPurchaseState(integer: Int?): PurchaseState {
            // Null or any code other than 1 or 2 yields NOT.
            return when (integer) {
                1 -> PURCHASED
                2 -> PENDING
                else -> NOT
            }
        }
    }

}
