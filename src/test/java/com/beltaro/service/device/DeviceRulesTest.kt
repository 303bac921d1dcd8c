/*
 * Runs the device services against local HTTP device servers built from profiles under
 * examples/devices, each test with its own site id. The device helper starts a server, stores a
 * matching Device record with the server's username and a password, and clears the node cache.
 * Results arrive either through DeviceServices callbacks, which await collects by pumping the
 * JavaScript host, or through DeviceDataService calls on the host. Assertions then count the
 * requests and bodies each server logged.
 */
package com.beltaro.service.device

import app.credential.CredentialManager
import app.credential.CredentialOption
import app.result.Result
import app.session.DeviceRepository
import com.beltaro.dal.deviceDriver.codec.string.JsEngine
import com.beltaro.dal.deviceDriver.driver.RequestTransactionManager
import com.beltaro.dal.deviceDriver.exception.DeviceDriverException
import com.beltaro.dal.deviceDriver.driver.model.VLAN
import com.beltaro.features.device.model.Device
import devices.DeviceStandIn
import host.JsHost
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.atomic.AtomicReference

/**
 * The rules the device jobs rest on, against device stand-ins: the session logins, the driver a
 * model gets, cached reads, port filters, VLAN deltas, MAC filter checks, RADIUS bodies, the
 * retry of saving the running configuration, request timeouts and codec engines.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceRulesTest {

    private val js = JsHost {}
    private val standIns = mutableListOf<DeviceStandIn>()

    @After
    fun tearDown() {
        // Closes every device server made during the test, including ones from failed tests.
        standIns.forEach { it.close() }
    }

    /**
     * A device stand-in from a profile in examples/devices, kept as a device record of [site] with
     * the login [password] and the stand-in's [address] (a vars key), registered as a node as the app's
     * add-devices job does.
     */
    private fun device(profile: String, site: String, overrides: JSONObject = JSONObject(), password: String? = null,
                       pid: String? = null, address: String = "address"): Pair<DeviceStandIn, Device> {
        // Overrides replace profile values such as mac, resources, failures or passwordExpired.
        val standIn = DeviceStandIn(File("examples/devices/$profile"), overrides).also { standIns.add(it) }
        val vars = standIn.vars
        val device = Device().apply {
            macAddress = vars.getString("mac")
            // A given pid replaces the profile's model, so a model with no driver can be tried.
            this.pid = pid ?: vars.getString("model")
            vid = "V01"
            serialNo = vars.getString("serial")
            ipAddress = vars.getString(address)
            hostname = "device"
            siteId = site
            deployState = "deployed"
        }
        await<Any> { done -> DeviceRepository().addDevice(device) { done(it) } }
        // Credentials are keyed by MAC, node type and site, so each test's site keeps separate
        // logins.
        CredentialManager.getInstance().getDeviceCredential(device.macAddress, device.getNodeType(), site).apply {
            setCredential(vars.getString("username"), CredentialOption.UserName)
            setCredential(password ?: vars.getString("password"), CredentialOption.Password)
        }
        DeviceServices.instance.deleteNodeCache(device)
        return standIn to device
    }

    /**
     * The callback may run on another thread, so the value goes through an AtomicReference. If
     * nothing arrives within 10 s, the held value is still null when returned.
     */
    private fun <T> await(start: ((T) -> Unit) -> Unit): T {
        val result = AtomicReference<T>()
        start { result.set(it) }
        js.pump(10_000) { result.get() != null }
        return result.get()
    }

    private fun call(method: String, vararg args: Any?): JSONObject = js.callAndWait(method, args.toList())

    /**
     * Gives a success and a failure one comparable value: the hostname, or the AppException name.
     */
    private fun hostname(device: Device): Any =
        await<Result<String, Exception>> { DeviceServices.instance.getDeviceHostName(device, it) }
            .let { if (it is Result.Success) it.successValue else (it as Result.Failure).failureError.let { e -> (e as errors.AppException).name } }

    @Test
    fun sessionLoginsAreRenewedOnA401AndAStaleSessionIsDropped() {
        val (tesla, sw) = device("switch.json", "rules-1")
        assertEquals("core-switch-1", hostname(sw))
        // With no session, the first hostname read is refused. The driver then logs in through
        // /System.xml and reads again: three requests.
        assertEquals(listOf("GET /config/system/hostname", "GET /System.xml", "GET /config/system/hostname"),
            tesla.requests.map { it.substringBefore('?') })
        assertTrue(tesla.requests[1].endsWith("action=login&user=admin&password=C0re%23pass"))
        // A session the switch no longer knows is answered with the invalid-token status: the call fails
        // as unauthorized and the session is dropped, so the next call logs in again.
        CredentialManager.getInstance().getDeviceCredential(sw.macAddress, sw.getNodeType(), "rules-1")
            .setCredential("stale", CredentialOption.SessionId)
        assertEquals("NetworkUnauthorized", hostname(sw))
        // The dropped session is replaced by a second login, so /System.xml is requested twice in
        // all.
        assertEquals("core-switch-1", hostname(sw))
        assertEquals(2, tesla.requests.count { it.startsWith("GET /System.xml") })

        val (eastman, es) = device("switch-cbs220.json", "rules-1")
        assertEquals("access-switch-1", hostname(es))
        // This model logs in with a GET and then a POST of home_login before reading the hostname
        // again.
        assertEquals(listOf("GET /config/system/hostname", "GET /restapi/home_login", "POST /restapi/home_login",
            "GET /config/system/hostname"), eastman.requests.map { it.substringBefore('?') })
        assertEquals("access-switch-1", hostname(es))
        // The second read reuses the session, adding one request for five in total.
        assertEquals(5, eastman.requests.size)

        // Basic authorization only, here over plain HTTP as the record's address says.
        val (basic, ap) = device("controller.json", "rules-1", JSONObject().put("resources",
            JSONObject().put("/config/system/hostname", JSONObject().put("hostname", "lobby-ap"))), address = "httpAddress")
        assertEquals("lobby-ap", hostname(ap))
        // One request: no login exchange comes before the read.
        assertEquals(1, basic.requests.size)
    }

    @Test
    fun wrongLoginsRejectAsUnauthorizedAndAnAgedPasswordAsPasswordAgeOut() {
        val (tesla, sw) = device("switch.json", "rules-2", password = "not-the-password")
        assertEquals("NetworkUnauthorized", hostname(sw))
        // A refused login may be tried up to three times.
        assertTrue(tesla.requests.count { it.startsWith("GET /System.xml") } in 1..3)
        val (eastman, es) = device("switch-cbs220.json", "rules-2", password = "not-the-password")
        assertEquals("NetworkUnauthorized", hostname(es))
        // The cbs220 profile's call ends on the refused login POST.
        assertEquals("POST /restapi/home_login", eastman.requests.last())
        val (basic, ap) = device("controller.json", "rules-2", password = "not-the-password")
        assertEquals("NetworkUnauthorized", hostname(ap))
        assertEquals(1, basic.requests.size)

        // The passwordExpired override makes the device report an aged password, which rejects as
        // PasswordAgeOut rather than as unauthorized.
        val (_, aged) = device("controller.json", "rules-3", JSONObject().put("passwordExpired", true), password = "not-the-password")
        assertEquals("PasswordAgeOut", hostname(aged))
    }

    @Test
    fun eachModelGetsItsDriverAndAnUnknownModelNone() {
        val (_, sw) = device("switch.json", "rules-4")
        val (_, es) = device("switch-cbs220.json", "rules-4")
        val (_, ap) = device("controller.json", "rules-4")
        // The class name of the driver chosen for the MAC, or null when none is found.
        fun driverOf(device: Device) = DeviceServices.instance.getDriverByMac(device.macAddress)?.javaClass?.simpleName
        assertEquals("SwitchDirectDriver", driverOf(sw))
        assertEquals("EastmanSwitchDirectDriver", driverOf(es))
        assertEquals("DeviceDirectDriver", driverOf(ap))
        val wlc = Device().apply {
            macAddress = "0E:FF:FF:00:00:01"; pid = ap.pid; vid = "V01"; serialNo = "PSZ-WLC"; ipAddress = ap.ipAddress; siteId = "rules-4"
        }
        DeviceServices.instance.deleteNodeCache(wlc)
        // Once a root device is set above the access point, its driver becomes the indirect one.
        DeviceServices.instance.setRootDevice(ap, wlc)
        assertEquals("DeviceIndirectDriver", driverOf(ap))

        val (unknown, odd) = device("switch.json", "rules-4", pid = "XYZ-100")
        assertEquals(null, driverOf(odd))
        assertEquals("DriverNotFound", call("DeviceDataService.getDeviceHostName", odd.macAddress).getJSONObject("reject").getString("name"))
        // Without a driver, no request reaches the device.
        assertTrue(unknown.requests.isEmpty())
    }

    @Test
    fun cachedReadsSendNoRequestAndPortsAreFilteredByStateAndName() {
        // A MAC address of its own, so that no earlier read of the process is in the cache.
        val (standIn, sw) = device("switch.json", "rules-5", JSONObject().put("mac", "70:7D:B9:35:00:55"))
        val mac = sw.macAddress
        hostname(sw)
        standIn.requests.clear()
        // Nothing cached yet: the cached read fails without asking the switch.
        assertTrue(call("DeviceDataService.getSwitchStackInfo", mac, true).has("reject"))
        // The uncached port list asks the switch once and finds three ports.
        assertEquals(3, call("DeviceDataService.getPortList", mac, false).getJSONArray("resolve").length())
        val up = call("DeviceDataService.getActivePortList", mac, true).getJSONArray("resolve")
        // The cached active list keeps only the ports that are up: GE1 and XG1, not GE2.
        assertEquals(listOf("GE1", "XG1"), (0 until up.length()).map { up.getJSONObject(it).getString("name") })
        assertEquals("down", call("DeviceDataService.getPortDetail", mac, "GE2", true).getJSONObject("resolve").getString("operStatus"))
        // Port names are matched case-sensitively, so ge2 is not found.
        assertEquals("PortNotExists", call("DeviceDataService.getPortDetail", mac, "ge2", true).getJSONObject("reject").getString("name"))
        assertEquals("PortNotExists", call("DeviceDataService.getPortUtilization", mac, "GE2", false).getJSONObject("reject").getString("name"))
        assertEquals("DatabaseRecordNotFound", call("DeviceDataService.getPortModeWithVlanInfo", mac, "XG1", false).getJSONObject("reject").getString("name"))
        // All the port reads together cost a single port-state request.
        assertEquals(1, standIn.requests.count { it.startsWith("GET /state/ports?") })
        assertEquals(0, standIn.requests.count { it.startsWith("GET /state/switch-stack-info") })
    }

    @Test
    fun vlanDeltaDeletesTheRemovedAndSetsTheChangedAndNew() {
        val (standIn, sw) = device("switch.json", "rules-6")
        hostname(sw)
        standIn.requests.clear()
        standIn.bodies.clear()
        // The profile holds VLAN 20, which the new list lacks. VLAN 10 gets the name office, VLAN
        // 30 is new, and VLAN 1 is kept.
        val result = await<Result<String, Exception>> { done ->
            DeviceServices.instance.updateDeltaVlans(sw, listOf(VLAN("1", "default"), VLAN("10", "office"), VLAN("30", "voice"))) { done(it) }
        }
        assertEquals("OK", (result as Result.Success).successValue)
        val methods = standIn.requests.filter { it.contains("/config/vlan") }.map { it.substringBefore(' ') }
        assertEquals(listOf("GET", "DELETE", "PUT"), methods)
        // Each body is logged at the same index as its request.
        val deleted = standIn.bodies[standIn.requests.indexOfFirst { it.startsWith("DELETE /config/vlan") }]
        val set = standIn.bodies[standIn.requests.indexOfFirst { it.startsWith("PUT /config/vlan") }]
        assertTrue(deleted.contains("<VLANID>20</VLANID>") && !deleted.contains("<VLANID>10</VLANID>") && !deleted.contains("<VLANID>1</VLANID>"))
        assertTrue(set.contains("<VLANName>office</VLANName>") && set.contains("<VLANID>30</VLANID>") && !set.contains("<VLANID>20</VLANID>"))
    }

    @Test
    fun macFilterChecksMatchTheListTypeWithAnyLetterCase() {
        // The filter types are 0, 1 and 2. The checks show 0 counts as the black list, 1 as the
        // white list, and 2 is treated as white.
        val list = JSONArray()
            .put(JSONObject().put("macAddress", "3C:22:FB:00:00:02").put("filterTypeInt", 0))
            .put(JSONObject().put("macAddress", "AA:BB:CC:00:00:07").put("filterTypeInt", 1))
            .put(JSONObject().put("macAddress", "AA:BB:CC:00:00:08").put("filterTypeInt", 2))
        val (_, ap) = device("controller.json", "rules-7", JSONObject().put("resources", JSONObject().put("/config/macfilter", list)))
        fun check(list: String, mac: String) = call("DeviceDataService.isMacAddressIn$list", ap.macAddress, mac).getBoolean("resolve")
        // A lower-case MAC matches the upper-case entry.
        assertTrue(check("BlackList", "3c:22:fb:00:00:02"))
        assertFalse(check("WhiteList", "3C:22:FB:00:00:02"))
        assertTrue(check("WhiteList", "AA:BB:CC:00:00:07"))
        // A list type the app does not know counts as the white list.
        assertTrue(check("WhiteList", "aa:bb:cc:00:00:08"))
        // A MAC that is not listed is in neither list.
        assertFalse(check("BlackList", "AA:BB:CC:00:00:09"))
    }

    @Test
    fun radiusServersAreSentAsAuthenticationOrAccountingEntries() {
        val (standIn, ap) = device("controller.json", "rules-8")
        val radius = JSONObject().put("serverIndex", 2).put("radiusServerIp", "192.168.10.6").put("radiusPortNum", 1812)
            .put("rfc3576", 1).put("radiusSharedKey", "k").put("radiusConfirmSharedKey", "k")
        // The flag picks the entry kind: true builds an authentication entry, false an accounting
        // entry.
        call("DeviceDataService.createAPRadiusConfig", ap.macAddress, true, radius)
        call("DeviceDataService.deleteAPRadiusConfig", ap.macAddress, false, radius)
        assertEquals(listOf("POST", "DELETE"), standIn.requests.map { it.substringBefore(' ') })
        val auth = JSONObject(standIn.bodies[0])
        assertEquals(true, auth.getBoolean("isAuthRadius"))
        val authEntry = auth.getJSONArray("radiusData").getJSONObject(0)
        assertEquals("192.168.10.6", authEntry.getString("radius_serverIp"))
        assertEquals(1, authEntry.getInt("rfc3576"))
        val accountingEntry = JSONObject(standIn.bodies[1]).getJSONArray("radiusData").getJSONObject(0)
        // Accounting entries use field names ending in _acc and carry no rfc3576 value.
        assertEquals("192.168.10.6", accountingEntry.getString("radius_serverIp_acc"))
        assertEquals(1812, accountingEntry.getInt("radius_portNum_acc"))
        assertFalse(accountingEntry.has("rfc3576"))
        assertEquals(2, accountingEntry.getInt("serverIndex"))
    }

    @Test
    fun savingTheRunningConfigurationIsTriedAgainAfterAFailure() {
        // The save operation fails once before it succeeds.
        val (flaky, ap) = device("controller.json", "rules-9", JSONObject().put("failures", JSONObject().put("/operation/save-running", 1)))
        // The app waits 15 s before the next try.
        assertEquals("OK", js.callAndWait("DeviceDataService.saveRunningConfiguration", listOf(ap.macAddress), timeout = 25_000).getString("resolve"))
        // One failed save and one retry that succeeds.
        assertEquals(2, flaky.requests.count { it.startsWith("POST /operation/save-running") })
    }

    @Test
    fun eachRequestTransactionKeepsItsOwnTimeoutAndEachCodecEngineItsOwnScript() {
        val manager = RequestTransactionManager()
        val outcome = AtomicReference<Result<String, Exception>>()
        // Both transactions are started with 1 as the last argument. Completing the first must not
        // stop the second from ending in RequestTimeout within the 2 s sleep.
        val first = manager.startTransaction(null, emptyList(), {}, 1)
        manager.startTransaction(null, emptyList(), { outcome.set(it) }, 1)
        manager.completeTransaction(first.id)
        Thread.sleep(2000)
        assertEquals("RequestTimeout", ((outcome.get() as Result.Failure).failureError as DeviceDriverException).name)

        // A second engine for a codec that another engine already holds evaluates it too.
        val codec = "JSResources/codec/device/me/v1x/device-codec.js"
        // The first engine evaluates the codec; its result is not needed.
        JsEngine(RuntimeEnvironment.getApplication()).eval(codec, null, "encode", "read", "", "", "/a")
        assertNotNull(JsEngine(RuntimeEnvironment.getApplication()).eval(codec, null, "encode", "read", "", "", "/b"))
    }
}
