package com.solveria.books.api

import java.net.URI

/**
 * Reduces a user-entered server address to a bare origin (scheme, host and
 * non-default port), or returns null when it cannot name a server.
 *
 * https is accepted for any host; http is accepted only for hosts that
 * [isLocalServer] treats as local. Paths other than "/", queries and
 * fragments are refused.
 */
fun normalizeServerUrl(raw: String): String? {
    // A missing scheme defaults to https; trailing slashes are dropped.
    var input = raw.trim()
    if (input.isEmpty()) return null
    if ("://" !in input) input = "https://$input"
    while (input.endsWith("/") && !input.endsWith("://")) input = input.dropLast(1)

    val uri = try {
        URI(input)
    } catch (_: Exception) {
        return null
    }

    val scheme = uri.scheme?.lowercase() ?: return null
    if (scheme != "https" && scheme != "http") return null

    val host = uri.host
    if (host.isNullOrEmpty()) return null
    val bracketedIpv6 = ':' in host
    // URI.getHost keeps the brackets around an IPv6 literal; strip them so the
    // host is bare, and lowercase it since host names are case-insensitive.
    val bare = host.trim('[', ']').lowercase()
    if (bare.isEmpty()) return null
    if (!uri.rawQuery.isNullOrEmpty() || !uri.rawFragment.isNullOrEmpty()) return null
    if (!uri.rawPath.isNullOrEmpty() && uri.rawPath != "/") return null

    if (scheme == "http" && !isLocalServer(bare)) return null

    val defaultPort = when {
        uri.port <= 0 -> ""
        scheme == "https" && uri.port == 443 -> ""
        scheme == "http" && uri.port == 80 -> ""
        else -> ":${uri.port}"
    }

    val renderedHost = if (bracketedIpv6) "[$bare]" else bare
    return "$scheme://$renderedHost$defaultPort"
}

/**
 * Whether cleartext is acceptable for this host. localhost, ::1, .local
 * names, bare labels and IPv4 addresses in 10/8, 127/8, 192.168/16 and
 * 172.16/12 qualify; any other dotted host does not.
 */
private fun isLocalServer(host: String): Boolean {
    val bracketless = host.lowercase()
    if (bracketless == "localhost" || bracketless == "::1") return true
    if (bracketless.endsWith(".local")) return true
    if ('.' !in bracketless) return true // bare intranet label

    val octets = bracketless.split('.')
    if (octets.size != 4 || octets.any { it.toIntOrNull() == null }) return false
    val a = octets[0].toInt()
    val b = octets[1].toInt()
    return a == 10 || a == 127 || (a == 192 && b == 168) || (a == 172 && b in 16..31)
}
