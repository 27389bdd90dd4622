/*
 * The content protection a stream uses; NONE means clear content.
 */
package com.ixletor.vstb7.player.model

enum class DRMScheme { NONE, WIDEVINE, PLAYREADY }
