/*
 * Classifies link hosts as rightlink, branded or unknown after canonicalizing them: lowercased,
 * trimmed and with one trailing dot removed. Branded domain lists should go through normalize so
 * they are compared in the same form.
 */
package com.valneria.sdk.core.attribution

object BrandedHostMatcher {

  enum class LinkHostClass(val wireName: String) {
    RIGHTLINK("rightlink"),
    BRANDED("branded"),
    UNKNOWN("unknown"),
  }

  fun normalize(domains: List<String>): Set<String> {
    return domains.asSequence().mapNotNull { canonicalHost(it) }.toSet()
  }

  fun classify(rawHost: String?, normalizedBrandedDomains: Set<String>): LinkHostClass {
    val host = canonicalHost(rawHost) ?: return LinkHostClass.UNKNOWN
    // "Go.RightLink.me." becomes "go.rightlink.me" and matches, while "notrightlink.me" fails
    // because the suffix check includes the leading dot.
    if (host == "rightlink.me" || host.endsWith(".rightlink.me")) return LinkHostClass.RIGHTLINK
    // Branded domains need an exact match, so subdomains of a branded domain are UNKNOWN.
    return if (host in normalizedBrandedDomains) {
      LinkHostClass.BRANDED
    } else LinkHostClass.UNKNOWN
  }

  fun isRightlinkHost(rawHost: String?, normalizedBrandedDomains: Set<String>): Boolean {
    // True for both RIGHTLINK and BRANDED.
    return classify(rawHost, normalizedBrandedDomains) != LinkHostClass.UNKNOWN
  }

  private fun canonicalHost(rawHost: String?): String? {
    return rawHost
      ?.lowercase()
      ?.trim()
      ?.removeSuffix(".")
      ?.takeIf { it.isNotEmpty() }
  }
}
