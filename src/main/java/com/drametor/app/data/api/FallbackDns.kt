/*
 * Resolves hostnames for OkHttp by first checking a fixed table of literal addresses and only then
 * asking system DNS. Every failure path ends in an UnknownHostException carrying the hostname.
 */
package com.drametor.app.data.api

import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Locale

import okhttp3.Dns

/**
 * DNS resolver that answers known hosts from a fixed address table and
 * resolves everything else through system DNS, falling back to the table
 * when system DNS fails or returns nothing.
 */
object FallbackDns : Dns {

    /**
     * Built lazily on the first lookup. Because every entry is a literal IPv4 string, getByName
     * only parses it and does no network query.
     */
    private val KNOWN: Map<String, List<InetAddress>> by lazy {
        mapOf(
            "pbcdn.aoneroom.com" to listOf(
                InetAddress.getByName("151.242.228.123"), InetAddress.getByName("151.242.228.122"),
                InetAddress.getByName("151.242.228.119"), InetAddress.getByName("151.242.228.118"),
            ),
            "h5-api.aoneroom.com" to listOf(InetAddress.getByName("47.254.159.19")),
            "api6.aoneroom.com" to listOf(InetAddress.getByName("8.209.107.239")),
            "api7.aoneroom.com" to listOf(InetAddress.getByName("47.254.141.131")),
            "static.mfcdn.nl" to listOf(
                InetAddress.getByName("104.21.22.163"), InetAddress.getByName("172.67.205.168"),
            ),
            "123movienow.cc" to listOf(InetAddress.getByName("18.239.83.5")),
        )
    }

    /**
     * The keys are lowercase, so "API7.AoneRoom.com" still matches. Locale.ROOT avoids
     * locale-specific case rules.
     */
    override fun lookup(hostname: String): List<InetAddress> =
        KNOWN[hostname.lowercase(Locale.ROOT)]
            ?: try {
                // An empty system answer is turned into an exception, so it reaches the catch
                // below like any other failure.
                Dns.SYSTEM.lookup(hostname).ifEmpty {
                    KNOWN[hostname.lowercase(Locale.ROOT)] ?: throw UnknownHostException(hostname)
                }
            } catch (e: Exception) {
                // An UnknownHostException is rethrown unchanged. Any other exception is replaced
                // by a new one naming the host, so callers only ever see this one type.
                KNOWN[hostname.lowercase(Locale.ROOT)]
                    ?: throw ((e as? UnknownHostException) ?: UnknownHostException(hostname))
            }
}
