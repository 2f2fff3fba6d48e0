/*
 * A receipt check's status, with the server's verification result when it sent one.
 */
package com.eltenix.analytics.external.anticheat

data class DTDVerifyResponse(
    val status: DTDReceiptStatus,
    val verificationResult: String?,
)
