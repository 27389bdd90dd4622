// Stand-in for the IMA SDK's AdError (com.google.ads.interactivemedia.v3).
package com.google.ads.interactivemedia.v3.api;

public final class AdError extends Exception {
    public enum AdErrorType { LOAD }

    public enum AdErrorCode {
        INVALID_ARGUMENTS(1101);

        private final int number;

        AdErrorCode(int number) {
            this.number = number;
        }

        public int getErrorNumber() {
            return number;
        }
    }

    private final AdErrorCode errorCode;

    /**
     * The error type is not kept and there is no getErrorType, unlike the IMA SDK.
     */
    public AdError(AdErrorType errorType, AdErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public AdErrorCode getErrorCode() {
        return errorCode;
    }

    public int getErrorCodeNumber() {
        return errorCode.getErrorNumber();
    }
}
