package com.google.firebase.crashlytics.internal.common

/**
 * Represents a Firebase Installation ID (FID) and the associated auth token.
 */
data class FirebaseInstallationId(val fid: String?, val authToken: String?)
