package com.ixletor.vstb7.player.ad.om

/**
 * An ad's verification entry (VAST AdVerifications): its resources.
 */
data class AdVerification(val verificationResources: List<VerificationResource>)

/**
 * A verification resource: its element name, its attributes and its text value.
 */
data class VerificationResource(val name: String, val attributes: Map<String, String>, val value: String)
