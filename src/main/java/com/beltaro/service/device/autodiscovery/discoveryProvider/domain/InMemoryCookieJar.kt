/*
 * Keeps cookies in memory for an OkHttp client and sends the same stored set to every URL.
 */
package com.beltaro.service.device.autodiscovery.discoveryProvider.domain

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

internal class InMemoryCookieJar : CookieJar {
    private val cookieStore = mutableListOf<Cookie>()
    override fun loadForRequest(url: HttpUrl) = cookieStore
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // Each save replaces the whole store, so only the cookies from the latest save survive.
        cookieStore.clear()
        cookieStore.addAll(cookies)
    }
}
