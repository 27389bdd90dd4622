/*
 * Builds authorized HTTP calls for the platform service and turns their outcomes into Result
 * values with platform error codes. Each authorizedCallWith variant wraps a call from callWith in
 * an AuthorizedHttpCall, taking the request and response types from reified generics, from
 * caller-supplied Type objects, or from a Moshi parameterized envelope type. awaitPlatformResult
 * awaits the call, maps a 401 to an access error and maps known call exceptions to coded errors.
 * The resolveService* functions then unwrap the envelope and check its success flag. They share
 * file-level state with awaitPlatformResult: a successful non-GET call arms pendingLatchRequest,
 * and the next resolved success records the server time so platformServiceTime can extrapolate it,
 * so resolving is expected to follow awaiting.
 */
@file:JvmName("HttpClientExtensions")

package com.ixletor.vstb7.platform

import android.os.SystemClock
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.ErrorUtils
import com.ixletor.vstb7.http.Call
import com.ixletor.vstb7.http.CallInterruptedException
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.http.awaitResult
import com.ixletor.vstb7.http.Request
import com.ixletor.vstb7.http.Response
import com.ixletor.vstb7.http.ResponseDeserializationException
import com.ixletor.vstb7.platform.internal.AuthorizedHttpCall
import com.ixletor.vstb7.platform.internal.PlatformAuthorizerImpl
import com.ixletor.vstb7.platform.internal._PlatformCoreInternals
import com.ixletor.vstb7.platform.model.DataResponse
import com.ixletor.vstb7.platform.model.MultiDataResponse
import com.ixletor.vstb7.platform.model.NoDataResponse
import com.ixletor.vstb7.platform.model.ResponseUtils
import com.ixletor.vstb7.platform.model.SingleDataResponse
import com.squareup.moshi.Types
import java.lang.reflect.Type

private const val HTTP_HEADER_BEARER_AUTH_PREFIX = "Bearer"
private const val HTTP_HEADER_BASIC_AUTH_PREFIX  = "Basic"

private const val UNAUTHORIZED_HTTP_STATUS_CODE = 401

/**
 * Last server systemTime recorded, or -1 when none has been seen; while it is -1,
 * platformServiceTime returns -1.
 */
private var PLATFORM_SERVICE_LATCH_TIME_MS = -1L

/**
 * elapsedRealtime reading taken when the latch was set; it is only refreshed when the server time
 * is not -1, so it stays paired with a real latch value.
 */
private var PLATFORM_SERVICE_LATCH_UPDATE_LOCAL_MS = -1L

// Set by a successful non-GET call; the next resolved service result then updates the server time latch.
private var pendingLatchRequest : Request<*>? = null


const val HTTP_HEADER_AUTHORIZATION_KEY      = "Authorization"
const val HTTP_HEADER_X_CLIENT_ID_KEY        = "X-Client-Id"
const val HTTP_HEADER_X_AUTHORIZATION_KEY    = "X-Authorization"
const val PLATFORM_SERVICE_FAILURE_MSG       = "Platform Service Returned Failure"
const val CREATE_AUTHORIZER_PRECONDITION_MSG = "PlatformAuthorizer must be created"

fun String.toBearerAuthorizationHeader () = "$HTTP_HEADER_BEARER_AUTH_PREFIX $this"

fun String.toBasicAuthorizationHeader () = "$HTTP_HEADER_BASIC_AUTH_PREFIX $this"


/**
 * response?.body.let still runs when response is null, with it null, so a null response or any
 * non-DataResponse body falls to the plain error built from the given code and message; a
 * DataResponse body supplies its header sub-errors instead.
 */
private fun getInternalError (response: Response<*>?, errorCode: Int, errorMessage: String = "Unknown Error Occurred") : Error = response?.body.let {
  if (it is DataResponse) ResponseUtils.toError(it.header.subErrors)
  else ErrorUtils.Error(errorCode, errorMessage)
}

/**
 * Returns null unless the response is a 401. On a 401 it disposes the auth token when the current
 * authorizer is a PlatformAuthorizerImpl, so later calls must obtain a new one, then returns error
 * 131330 with the body's sub-errors nested.
 */
fun inferInvalidAccessError (response: Response<*>?, contextDescription: String? = null) : Error? {

  val isUnAuthorized = (response != null && response.code == UNAUTHORIZED_HTTP_STATUS_CODE)

  if(!isUnAuthorized) return null

  PlatformAuthorizer.instance.let {
    if(it is PlatformAuthorizerImpl) {
      it.disposeAuthToken()
    }
  }

  return ErrorUtils.Error(131330, "Not Authorized to perform the Request", contextDescription,
      getInternalError(response, 131330, "Not Authorized to perform the Request"))

}

/**
 * The server time is stored even when it is -1, which clears the latch; the local timestamp is
 * only taken for a real value.
 */
private fun updateServerLatchTime (response: DataResponse) {
  PLATFORM_SERVICE_LATCH_TIME_MS = response.header.systemTime
  if(PLATFORM_SERVICE_LATCH_TIME_MS != -1L) {
    PLATFORM_SERVICE_LATCH_UPDATE_LOCAL_MS = SystemClock.elapsedRealtime()
  }
}

/**
 * Extrapolates server time with the monotonic clock: with latch 1,000,000 taken at elapsedRealtime
 * 5,000 and now 8,000, it returns 1,003,000.
 */
fun platformServiceTime () : Long {
  return if(PLATFORM_SERVICE_LATCH_TIME_MS == -1L) PLATFORM_SERVICE_LATCH_TIME_MS
  else PLATFORM_SERVICE_LATCH_TIME_MS + (SystemClock.elapsedRealtime() - PLATFORM_SERVICE_LATCH_UPDATE_LOCAL_MS)
}

/**
 * The default authorizer argument is evaluated at each call that omits it, and throws
 * IllegalArgumentException when no PlatformAuthorizer instance exists.
 */
inline fun <reified ReqBody, reified ResBody> HttpClient.authorizedCallWith (
    platformAuthorizer: PlatformAuthorizer = PlatformAuthorizer.instance ?: throw IllegalArgumentException(CREATE_AUTHORIZER_PRECONDITION_MSG),
    noinline builder: Request.Builder<ReqBody>.() -> Unit
): Call<ReqBody, ResBody> {

  return AuthorizedHttpCall(
      authorizer = platformAuthorizer,
      httpClient = this,
      requestType =  ReqBody::class,
      responseType = ResBody::class,
      call = callWith(ReqBody::class.java, ResBody::class.java, builder)
  )
}

/**
 * Non-reified form for types that erasure would lose, such as parameterized ones; the caller's two
 * Type objects go to both the wrapper and the inner call.
 */
fun <ReqBody, ResBody> HttpClient.authorizedCallWith (
    platformAuthorizer: PlatformAuthorizer = PlatformAuthorizer.instance ?: throw IllegalArgumentException(CREATE_AUTHORIZER_PRECONDITION_MSG),
    requestSerializationType: Type,
    responseDeSerializationType: Type,
    builder: Request.Builder<ReqBody>.() -> Unit
): Call<ReqBody, ResBody> = AuthorizedHttpCall(
    authorizer = platformAuthorizer,
    httpClient = this,
    requestType = requestSerializationType,
    responseType = responseDeSerializationType,
    call = callWith(requestSerializationType, responseDeSerializationType, builder)
)


/**
 * Fixes the response type to NoDataResponse, meant to be unwrapped with
 * resolveServiceNoDataResult.
 */
inline fun <reified ReqBody> HttpClient.noDataAuthorizedCallWith (
    platformAuthorizer: PlatformAuthorizer = PlatformAuthorizer.instance ?: throw IllegalArgumentException(CREATE_AUTHORIZER_PRECONDITION_MSG),
    noinline builder: Request.Builder<ReqBody>.() -> Unit
): Call<ReqBody, NoDataResponse> = AuthorizedHttpCall(
    authorizer = platformAuthorizer,
    httpClient = this,
    requestType = ReqBody::class.java,
    responseType = NoDataResponse::class.java,
    call = callWith(ReqBody::class.java, NoDataResponse::class.java, builder)
)

/**
 * Builds SingleDataResponse<ResBody> as a Moshi parameterized Type so the envelope's generic data
 * can be deserialized; the same Type is given to the wrapper and to callWith.
 */
inline fun <reified ReqBody, reified ResBody> HttpClient.singleDataAuthorizedCallWith (
    platformAuthorizer: PlatformAuthorizer = PlatformAuthorizer.instance ?: throw IllegalArgumentException(CREATE_AUTHORIZER_PRECONDITION_MSG),
    noinline builder: Request.Builder<ReqBody>.() -> Unit
): Call<ReqBody, SingleDataResponse<ResBody>> = Types.newParameterizedType(SingleDataResponse::class.java, ResBody::class.java).let {
  AuthorizedHttpCall(
      authorizer = platformAuthorizer,
      httpClient = this,
      requestType = ReqBody::class.java,
      responseType = it,
      call = callWith(ReqBody::class.java, it, builder)
  )
}


/**
 * Same as the single-data variant but with a MultiDataResponse<ResBody> envelope, whose data
 * resolveServiceMultiDataResult returns as a list.
 */
inline fun <reified ReqBody, reified ResBody> HttpClient.multiDataAuthorizedCallWith (
    platformAuthorizer: PlatformAuthorizer = PlatformAuthorizer.instance ?: throw IllegalArgumentException(CREATE_AUTHORIZER_PRECONDITION_MSG),
    noinline builder: Request.Builder<ReqBody>.() -> Unit
): Call<ReqBody, MultiDataResponse<ResBody>> = Types.newParameterizedType(MultiDataResponse::class.java, ResBody::class.java).let {
  AuthorizedHttpCall(
      authorizer = platformAuthorizer,
      httpClient = this,
      requestType = ReqBody::class.java,
      responseType = it,
      call = callWith(ReqBody::class.java, it, builder)
  )
}

suspend fun <ReqBody, ResBody> Call<ReqBody, ResBody>.awaitPlatformResult () : Result<ResBody, Error> {

  _PlatformCoreInternals.logger.trace {"awaiting result"}

  val result = awaitResult()

  _PlatformCoreInternals.logger.trace {"responseCode = ${response?.code}"}

  // The 401 check runs before the result is inspected, so it takes precedence over both success
  // and failure.
  inferInvalidAccessError(response)?.let {
    return Result.Failure(it)
  }

  return when (result) {
    is Result.Success -> {
      // Arms the latch update for the next resolveService* call; GET results never arm it.
      if(request.method != "GET") pendingLatchRequest = request
      Result.Success(result.value)
    }
    is Result.Failure -> {
      // Interrupted calls map to 65796 and deserialization failures to 131333, each with the
      // body's sub-errors nested when the body is a DataResponse.
      when (result.value) {
        is CallInterruptedException  -> Result.Failure(ErrorUtils.Error(65796, "Call interrupted because of Network Issues",
            internalError = getInternalError(response, 65796, "Call interrupted because of Network Issues")))
        is ResponseDeserializationException -> Result.Failure(ErrorUtils.Error(131333, "Invalid response type from Server", internalError = getInternalError(response, 131333, "Invalid response type from Server")))
      }
    }
  }

}

fun Result<NoDataResponse, Error>.resolveServiceNoDataResult () : Result<Unit, Error> {

  val result = this

  _PlatformCoreInternals.logger.trace { "Result is $result" }

  // Failures pass through unchanged. On a success envelope the armed latch is consumed first,
  // whether or not the service reported success, then the header decides between Unit and error
  // 131334.
  return when (result) {
    is Result.Failure -> Result.Failure(result.value)
    is Result.Success -> {

      if(pendingLatchRequest != null) {
        updateServerLatchTime(result.value)
        pendingLatchRequest = null
      }

      if(ResponseUtils.isSuccess(result.value)) Result.Success(Unit)
      else
        Result.Failure(
            ErrorUtils.Error(131334, PLATFORM_SERVICE_FAILURE_MSG,
                internalError = ResponseUtils.toError(result.value.header.subErrors)))
    }
  }

}

fun<T> Result<SingleDataResponse<T?>, Error>.resolveServiceSingleDataResult () : Result<T, Error> {

  val result = this

  _PlatformCoreInternals.logger.trace { "Result is $result" }

  return when (result) {
    is Result.Failure -> Result.Failure(result.value)
    is Result.Success -> {

      if(pendingLatchRequest != null) {
        updateServerLatchTime(result.value)
        pendingLatchRequest = null
      }

      // A success envelope with null data throws IllegalStateException through error() instead of
      // returning a Failure.
      if(ResponseUtils.isSuccess(result.value)) Result.Success(result.value.data ?: error("data cannot be null on success"))
      else
        Result.Failure(
            ErrorUtils.Error(131334, PLATFORM_SERVICE_FAILURE_MSG,
                internalError = ResponseUtils.toError(result.value.header.subErrors)))
    }
  }

}


fun<T> Result<MultiDataResponse<T>, Error>.resolveServiceMultiDataResult () : Result<List<T>, Error> {

  val result = this

  _PlatformCoreInternals.logger.trace { "Result is $result" }

  return when (result) {
    is Result.Failure -> Result.Failure(result.value)
    is Result.Success -> {

      if(pendingLatchRequest != null) {
        updateServerLatchTime(result.value)
        pendingLatchRequest = null
      }

      // Follows the no-data flow; on success the envelope's data list is returned as it is.
      if(ResponseUtils.isSuccess(result.value)) Result.Success(result.value.data)
      else
        Result.Failure(
            ErrorUtils.Error(131334, PLATFORM_SERVICE_FAILURE_MSG,
                internalError = ResponseUtils.toError(result.value.header.subErrors)))
    }
  }

}
