/*
 * Supplies the one base URL that every server address resolves to.
 */
package br.com.zenvivik.app

private const val CLOUD_BASE = "https://203.0.113.10"

// The server is fixed: whatever address is given, the cloud base is used.
internal fun normalizeServer(raw: String): String = CLOUD_BASE
