/*
 * Folds ZXing's parsed result types into the app's categories: URI becomes URL, ISBN joins
 * PRODUCT, and any type not listed, TEXT included, falls to TEXT. QrActions offers an open target
 * only for URL, EMAIL, PHONE, SMS and GEO.
 */
package models

import com.google.zxing.client.result.ParsedResultType

/** What a QR code holds, as ZXing's result parser reads its text. */
enum class QrType {
    URL, EMAIL, PHONE, SMS, WIFI, GEO, CONTACT, CALENDAR, PRODUCT, TEXT;

    companion object {
        fun of(type: ParsedResultType): QrType = when (type) {
            ParsedResultType.URI -> URL
            ParsedResultType.EMAIL_ADDRESS -> EMAIL
            ParsedResultType.TEL -> PHONE
            ParsedResultType.SMS -> SMS
            ParsedResultType.WIFI -> WIFI
            ParsedResultType.GEO -> GEO
            ParsedResultType.ADDRESSBOOK -> CONTACT
            ParsedResultType.CALENDAR -> CALENDAR
            ParsedResultType.PRODUCT, ParsedResultType.ISBN -> PRODUCT
            else -> TEXT
        }
    }
}
