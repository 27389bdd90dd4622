/*
 * The stream formats a player can be given; OTHER covers anything else.
 */
package com.ixletor.vstb7.player.model

enum class MediaType { DASH, HLS, SMOOTH_STREAMING, OTHER }
