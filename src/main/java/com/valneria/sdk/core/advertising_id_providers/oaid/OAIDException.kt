package com.valneria.sdk.core.advertising_id_providers.oaid

/**
 * Exception thrown when OAID retrieval fails.
 */
class OAIDException : RuntimeException {
  /**
   * Built from either a message or a cause, never both.
   */
  constructor(message: String) : super(message)
  constructor(cause: Throwable) : super(cause)
}
