/*
 * Builds suspendable pipelines that authorize a PlatformAsset through a ContentAuthorizer and can
 * then turn the resulting token into a ComposablePlayer. Authorization runs first, and its Result
 * goes to the player step. That step builds a player only on success and otherwise passes the
 * Error along. Platform media and DRM enums are mapped to the player's own enums before the player
 * is built.
 */
@file:JvmName("PlayerCreationPipeline")

package com.ixletor.vstb7.platform.playback

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.platform.ContentAuthorizer
import com.ixletor.vstb7.platform.model.ContentAuthorizationToken
import com.ixletor.vstb7.platform.model.DrmType
import com.ixletor.vstb7.platform.model.PlatformAsset
import com.ixletor.vstb7.player.ComposablePlayer
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerBuilder
import com.ixletor.vstb7.player.composablePlayerWith
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.process.SuspendablePipeline
import com.ixletor.vstb7.process.SuspendableStep
import com.ixletor.vstb7.platform.model.MediaType as PlatformMediaType

/**
 * pipe chains the two steps, so the authorization Result for the asset becomes the input of
 * contentAuthTokenToPlayerStep.
 */
internal fun platformAssetToPlayerPipeline(
    context: Any?,
    authorizer: ContentAuthorizer,
    headers: Map<String, String>?

) = SuspendablePipeline(platformAssetAuthorizeStep(authorizer, headers)).pipe(contentAuthTokenToPlayerStep(context))

/**
 * This uses the same first step with no player step, for callers that need only the token Result.
 */
internal fun contentAuthorizationPipeline(
    authorizer: ContentAuthorizer,
    headers: Map<String, String>?
) = SuspendablePipeline(platformAssetAuthorizeStep(authorizer, headers))

// Passes failures through and turns a successful authorization token into a player.
internal fun contentAuthTokenToPlayerStep(
    context: Any?
): SuspendableStep<Result<ContentAuthorizationToken, Error>, Result<ComposablePlayer, Error>> =
    object : SuspendableStep<Result<ContentAuthorizationToken, Error>, Result<ComposablePlayer, Error>> {
        override suspend fun process(input: Result<ContentAuthorizationToken, Error>): Result<ComposablePlayer, Error> {
            // The Failure is rewrapped because its success type changes from token to player, so
            // the input cannot be returned as it is.
            return when (input) {
                is Result.Failure -> Result.Failure(input.value)
                is Result.Success -> Result.Success(composablePlayerWith(input.value.toPlayer(context)))
            }
        }
    }

internal fun platformAssetAuthorizeStep(
    authorizer: ContentAuthorizer,
    headers: Map<String, String>?
): SuspendableStep<PlatformAsset, Result<ContentAuthorizationToken, Error>> =
    object : SuspendableStep<PlatformAsset, Result<ContentAuthorizationToken, Error>> {
        override suspend fun process(input: PlatformAsset): Result<ContentAuthorizationToken, Error> {
            // Headers are handed to the authorizer unchanged and may be null.
            return authorizer.authorizePlayback(input, headers)
        }
    }

/**
 * Adapts a plain, non-suspending function into a step by binding a fixed context to it; exceptions
 * thrown by the lambda are not caught here.
 */
internal fun <Context, Input, Output> stepWith(
    context: Context,
    stepLambda: (Context, Input) -> Result<Output, Error>
): SuspendableStep<Input, Result<Output, Error>> =
    object : SuspendableStep<Input, Result<Output, Error>> {
        override suspend fun process(input: Input): Result<Output, Error> {
            return stepLambda(context, input)
        }
    }

/**
 * The context is used only by build; the URLs, media type and DRM scheme all come from the token.
 */
private fun ContentAuthorizationToken.toPlayer(context: Any?): Player {
    return PlayerBuilder()
        .mediaURL(contentURL)
        .mediaType(mediaType.toPlayerMediaType())
        .drmLicenseURL(licenseURL)
        .drmScheme(drmType.toPlayerDRMType())
        .build(context)
}

private fun DrmType.toPlayerDRMType(): DRMScheme {
    // Because this when is exhaustive without an else, adding an enum constant stops compilation
    // until the new constant is mapped here, and the same holds for the media type mapping below.
    return when (this) {
        DrmType.PLAYREADY -> DRMScheme.PLAYREADY
        DrmType.WIDEVINE -> DRMScheme.WIDEVINE
        DrmType.NONE -> DRMScheme.NONE
    }
}

private fun PlatformMediaType.toPlayerMediaType(): MediaType {
    return when (this) {
        PlatformMediaType.DASH -> MediaType.DASH
        PlatformMediaType.HLS -> MediaType.HLS
        PlatformMediaType.SMOOTH_STREAMING -> MediaType.SMOOTH_STREAMING
        // MP4 is the only platform type that is not mapped to a same-named player type; it becomes
        // OTHER.
        PlatformMediaType.MP4 -> MediaType.OTHER
    }
}
