/*
 * Checks how DataService pins a CA and handles tokens, using local HTTPS servers started per test.
 * The connect helper stores a site's access key and points the site at a server's port.
 * getCertFileAndSaveWithCaUri then fetches the CA and saves it only when its SHA-256 matches the
 * given hash. After that, DataService.request trusts only servers whose certificates that CA
 * signed. Failures come back as reject codes.
 */
package com.beltaro.dal.dataService.network

import cbd.ServerStandIn
import host.JsHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Base64

/** The trust and authentication rules of the on-premise server client behind DataService. */
@RunWith(RobolectricTestRunner::class)
class DataServiceRulesTest {

    private val js = JsHost {}
    /**
     * The saved CA file is named after the host address, which is why both tests expect it under
     * this name.
     */
    private val certFile = File(RuntimeEnvironment.getApplication().filesDir, "cert_127.0.0.1.der")

    private fun call(method: String, vararg args: Any?): JSONObject = js.callAndWait(method, args.toList())

    /**
     * Builds a GET endpoint for the site, with a null body and null headers.
     */
    private fun endpoint(site: String, path: String) = JSONObject().put("baseUrl", "https://127.0.0.1").put("siteId", site).put("path", path)
        .put("method", "GET").put("body", JSONObject.NULL).put("headers", JSONObject.NULL)

    private fun rejectCode(result: JSONObject) = result.getJSONObject("reject").getString("code")

    private fun connect(site: String, server: ServerStandIn, keySecret: String) {
        call("CBDCredentialService.setAccessKey", site, server.vars.getString("accessKeyId"), keySecret)
        call("DataService.setupCBDApi", site, "127.0.0.1", server.vars.getString("port"))
    }

    @Test
    fun onlyTheCaWithTheGivenHashIsPinnedAndThenOnlyServersItSignedAreTrusted() {
        val data = JSONObject().put("/site", JSONObject().put("name", "Office"))
        ServerStandIn(JSONObject().put("data", data)).use { office -> ServerStandIn().use { other ->
            connect("pin-site", office, office.vars.getString("accessKeySecret"))
            // The other server's CA hash does not match the CA that the office server hands out.
            // The call rejects with -2000 and no file is written.
            assertEquals("-2000", rejectCode(call("DataService.getCertFileAndSaveWithCaUri", endpoint("pin-site", "/ca.der"), other.vars.getString("caSha256"))))
            assertFalse(certFile.exists())
            assertEquals(certFile.path, call("DataService.getCertFileAndSaveWithCaUri", endpoint("pin-site", "/ca.der"), office.vars.getString("caSha256")).getString("resolve"))
            // The API path /api/v1/data/site returns the server's /site data entry as text.
            assertEquals("{\"name\":\"Office\"}", call("DataService.request", endpoint("pin-site", "/api/v1/data/site")).getString("resolve"))

            // The site's server moves to another port, served by a server whose certificate the pinned CA did not sign.
            call("DataService.setupCBDApi", "pin-site", "127.0.0.1", other.vars.getString("port"))
            // The pinned CA did not sign the new server's certificate, so the request rejects with
            // the same -2000 code.
            assertEquals("-2000", rejectCode(call("DataService.request", endpoint("pin-site", "/api/v1/data/site"))))
        } }
    }

    @Test
    fun aRefusedTokenIsReplacedByAJwtSignedWithTheSiteKeyAtMostThreeTimesPerCall() {
        ServerStandIn(JSONObject().put("data", JSONObject().put("/site", JSONObject()))).use { server ->
            connect("auth-site", server, "not-the-secret")
            call("CBDCredentialService.setToken", "auth-site", "stale")
            call("DataService.getCertFileAndSaveWithCaUri", endpoint("auth-site", "/ca.der"), server.vars.getString("caSha256"))
            assertEquals("401", rejectCode(call("DataService.request", endpoint("auth-site", "/api/v1/data/site"))))
            // Four refused requests: the stale token once, then three signed JWTs before the call
            // gives up with 401.
            assertEquals(List(4) { "GET /api/v1/data/site 401" }, server.requests.filter { it.startsWith("GET /api/v1/data/") })

            call("CBDCredentialService.setAccessKey", "auth-site", server.vars.getString("accessKeyId"), server.vars.getString("accessKeySecret"))
            // With the right secret, the refused stale token is replaced, the request succeeds and
            // the new token is stored.
            assertEquals("{}", call("DataService.request", endpoint("auth-site", "/api/v1/data/site")).getString("resolve"))
            val token = call("CBDCredentialService.getToken", "auth-site").getString("resolve")
            assertNotEquals("stale", token)
            // The JWT header is the first dot-separated part of the token, in URL-safe Base64.
            val header = JSONObject(String(Base64.getUrlDecoder().decode(token.split('.')[0])))
            assertEquals(server.vars.getString("accessKeyId"), header.getString("kid"))
            assertEquals("HS256", header.getString("alg"))
        }
    }
}
