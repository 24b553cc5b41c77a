package com.valneria.sdk.utils

import kotlin.text.Regex

object Constants {
    //SDK related
    const val LOG_TAG = "ValneRiaSDK"
    const val MAX_EVENT_BUFFER_SIZE = 100
    const val MAX_CLICK_BUFFER_SIZE = 50
    //Current version of the SDK.
    const val CLIENT_SDK = "v3.1.0"
    /**
     * The two buffers persist to separate files; renaming one leaves data already written under
     * the old name unread.
     */
    const val EVENT_BUFFER_FILE_NAME = "valneria_event_buffer.json"
    const val CLICK_BUFFER_FILE_NAME = "valneria_click_buffer.json"

    /// Upper bound on a forwarded URL, in bytes.
    const val MAX_FORWARDED_URL_BYTES = 2048

    //Retry related - initial and max backoff for API key validation, in milliseconds.
    const val API_KEY_VALIDATION_BACKOFF_INITIAL_MS = 1_000L
    /**
     * Validation backoff stays between 1 s and 300 s (5 min).
     */
    const val API_KEY_VALIDATION_BACKOFF_MAX_MS = 300_000L

    /// Connect-retry policy: maximum number of retries and base retry delay.
    const val GPIR_CONNECT_MAX_RETRIES = 3
    /**
     * Retry timings are milliseconds; a single connect attempt is bounded separately by
     * GPIR_CONNECT_ATTEMPT_TIMEOUT_MS.
     */
    const val GPIR_CONNECT_RETRY_BASE_MS = 1_000L

    /// Per-attempt deadline for the connect call.
    const val GPIR_CONNECT_ATTEMPT_TIMEOUT_MS = 5_000L

    /// Number of consecutive connect-attempt timeouts tolerated.
    const val GPIR_CONNECT_MAX_TIMEOUTS = 2

    /// Maximum number of launches with failed install referrer reads.
    const val GPIR_READ_FAILURE_MAX_LAUNCHES = 3

    //Session related
    const val FG_TIME_TICK_MS = 60_000L

    //Network related
    const val FG_TIME_TOTAL_MS_PARAM = "fg_time_total_ms"
    const val AD_REVENUE_USD_CAP = 10.0
    const val BASE_URL = "https://api.vendor.example/"
    //Base URL for deep linking.
    const val DL_BASE_URL = "https://dl.vendor.example/"


    //IDs related (advertising ID null value)
    const val NULL_ADV_ID_VALUE = "00000000-0000-0000-0000-000000000000"

    //Referrer-token related
    const val REFERRER_TOKEN_KEY = "tok"
    /// Accepted format of `tok`: 16–64 characters from the URL-safe alphabet `[A-Za-z0-9_-]`.
    val REFERRER_TOKEN_FORMAT = Regex("^[A-Za-z0-9_-]{16,64}\$")


    //Preferences file name.
    const val VALNERIA_PREFS = "valneria_prefs"

    //Identifier keys.
    const val KEY_CUID = "customer_user_id"
    const val KEY_OAID = "oaid"
    const val KEY_AAID = "aaid"
    /**
     * Stored identifiers are found by these exact key strings; changing one orphans values saved
     * under the old key.
     */
    const val KEY_VALNERIA_DEVICE_ID = "valneria_device_id"


    //Time related
    const val ONE_SECOND = 1000
    /**
     * Int milliseconds: ONE_MINUTE = 60_000, THIRTY_MINUTES = 1_800_000, ONE_HOUR = 3_600_000. Int
     * overflows past about 24.8 days, so convert to Long before multiplying into longer spans.
     */
    const val ONE_MINUTE = ONE_SECOND * 60
    const val THIRTY_MINUTES = ONE_MINUTE * 30
    const val ONE_HOUR = ONE_MINUTE * 60
    const val TIMESTAMP_OFFSET_SECONDS = 0L

    /// How long the deferred deep-link flow waits for its inputs.
    const val DEFERRED_DL_INPUT_WAIT_MS = 2_000L

    /// Poll interval while waiting for deferred deep-link inputs.
    const val DEFERRED_DL_ID_POLL_MS = 100L

    /// Grace period applied to a not-found deferred deep-link result.
    const val DEFERRED_DL_NOT_FOUND_GRACE_MS = 500L

    /// Maximum number of deferred deep-link attempts.
    const val DEFERRED_DL_MAX_ATTEMPTS = 5

    /// Wall-clock ceiling (24 hours) on the deferred deep-link retry budget.
    const val DEFERRED_DL_BUDGET_CEILING_MS = 24 * ONE_HOUR.toLong()

    /// Timeout for resolving short links.
    const val SHORT_LINK_RESOLVE_TIMEOUT_MS = 3_000L

    /// Timeout for reading the Meta install referrer.
    const val META_REFERRER_READ_TIMEOUT_MS = 2_000L

    /// Timeout for a deep-link call.
    const val DL_CALL_TIMEOUT_MS = 10_000L

    // SDK Internal Related

    /// Storage key for the last app-open timestamp.
    const val KEY_LAST_APP_OPEN_TS = "last_app_open_ts"

    /// Storage key marking that the deferred deep link was resolved once.
    const val KEY_DEFERRED_RESOLVED_ONCE = "deferredResolvedOnce"

    /// Storage key marking that the app has been started before.
    const val KEY_HAS_STARTED_BEFORE = "hasStartedBefore"

    /// Storage key marking that the install event was sent.
    const val KEY_HAS_SENT_INSTALL = "hasSentInstallEvent"

    /// Storage key counting install referrer read failures.
    const val KEY_REFERRER_READ_FAILURES = "referrerReadFailures"

    /// Storage key marking that the install was acknowledged.
    const val KEY_INSTALL_ACKED = "installAcked"

    /// Storage key for the opt-out state.
    const val KEY_OPTED_OUT = "optedOut"

    // Storage key for the cumulative foreground time (ms).
    const val KEY_FG_TIME_TOTAL_MS = "fgTimeTotalMs"

    /// Storage key marking that consent data was set manually.
    const val KEY_MANUAL_CONSENT_SET = "manualConsentSet"
    /// Storage keys for the manually set consent values.
    const val KEY_MANUAL_CONSENT_GDPR_APPLIES = "manualConsentGdprApplies"
    /**
     * Renaming any of these orphans consent values already saved under it.
     */
    const val KEY_MANUAL_CONSENT_AD_USER_DATA = "manualConsentAdUserData"
    const val KEY_MANUAL_CONSENT_AD_PERSONALIZATION = "manualConsentAdPersonalization"
    const val KEY_MANUAL_CONSENT_AD_STORAGE = "manualConsentAdStorage"

    /// Storage key for the third-party sharing opt-out.
    const val KEY_THIRD_PARTY_SHARING_OPT_OUT = "thirdPartySharingOptOut"

    // IAB GPP / TCF consent keys.
    const val IAB_GPP_STRING = "IABGPP_HDR_GppString"
    /**
     * Key names fixed by the IAB GPP and TCF specifications; they must match the strings a consent
     * management platform writes, character for character.
     */
    const val IAB_GPP_SID = "IABGPP_GppSID"
    const val IAB_TCF_CMP_SDK_ID = "IABTCF_CmpSdkID"
    const val IAB_GPP_HDR_VERSION = "IABGPP_HDR_Version"



    // Install referrer source identifiers.
    const val DEEPLINK = "deeplink"

    /**
     * One distinct lower-case identifier per referrer source, so sources stay distinguishable.
     */
    const val INSTALL_REFERRER = "install_referrer"
    const val REFERRER_API_GOOGLE = "google"
    const val REFERRER_API_HUAWEI_ADS = "huawei_ads"
    const val REFERRER_API_HUAWEI_APP_GALLERY = "huawei_app_gallery"
    const val REFERRER_API_SAMSUNG = "samsung"
    const val REFERRER_API_XIAOMI = "xiaomi"
    const val REFERRER_API_VIVO = "vivo"
    const val REFERRER_API_META = "meta"
    const val REFERRER_API_GOOGLE_ADS = "google_ads"
    const val REFERRER_API_TIKTOK = "tiktok"
}
