package com.valneria.sdk.core.advertising_id_providers.oaid

/**
 * Callback interface for OAID retrieval results.
 */
interface IGetter {
  /**
   * Called when OAID retrieval completes successfully.
   *
   * @param result The retrieved OAID string
   */
  fun onOAIDGetComplete(result: String)

  /**
   * Called when OAID retrieval fails.
   *
   * @param error The exception that occurred, or null if unknown
   */
  fun onOAIDGetError(error: Exception?)
}
