/*
 * Result of a receipt check: valid, not valid, the server failed, or the request failed here.
 */
package com.eltenix.analytics.external.anticheat

enum class DTDReceiptStatus {
    ReceiptValid,
    ReceiptNotValid,
    ReceiptServerError,
    ReceiptInternalError,
}
