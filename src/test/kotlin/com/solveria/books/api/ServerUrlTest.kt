/*
 * Checks normalizeServerUrl on typed server addresses. The function trims the input, lowercases
 * the host, adds https when no scheme is given, and drops a trailing slash and a default port. It
 * returns null for any address it refuses.
 */
package com.solveria.books.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ServerUrlTest {

    @Test
    fun httpsIsKeptForAnyHost() {
        assertEquals("https://books.example.com", normalizeServerUrl(" https://Books.Example.com/ "))
        assertEquals("https://books.example.com", normalizeServerUrl("books.example.com"))
    }

    @Test
    fun httpIsKeptOnlyForLocalHosts() {
        // Plain http is accepted for localhost, a 192.168 private address and a one-word host
        // name.
        assertEquals("http://localhost:8080", normalizeServerUrl("http://localhost:8080"))
        assertEquals("http://192.168.1.5", normalizeServerUrl("http://192.168.1.5"))
        assertEquals("http://office", normalizeServerUrl("http://office"))
        assertNull(normalizeServerUrl("http://books.example.com"))
        assertNull(normalizeServerUrl("http://172.32.0.1"))
    }

    @Test
    fun pathQueryAndFragmentAreRefused() {
        assertNull(normalizeServerUrl("https://books.example.com/api"))
        assertNull(normalizeServerUrl("https://books.example.com/?x=1"))
        assertNull(normalizeServerUrl("https://books.example.com#top"))
    }

    @Test
    fun defaultPortIsDropped() {
        assertEquals("https://books.example.com", normalizeServerUrl("https://books.example.com:443"))
        assertEquals("http://localhost", normalizeServerUrl("http://localhost:80"))
        assertEquals("https://books.example.com:8443", normalizeServerUrl("https://books.example.com:8443"))
    }
}
