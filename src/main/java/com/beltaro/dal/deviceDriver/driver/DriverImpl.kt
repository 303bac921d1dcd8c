/*
 * Turns driver calls into request transactions and carries them to completion. A call resolves a
 * string codec from the model's raw capabilities for the path and method, encodes the call into
 * transport requests, registers them with RequestTransactionManager and sends each one through the
 * DriverChannel on a single-thread executor. Every transport completion is wrapped as a
 * TransportAsyncResponse and fed back into transportResponseAsync, which handles retries, waits
 * for all expected responses, decodes them and then either completes the caller's callback or
 * sends the next round the codec asked for. Each result also posts telemetry work to the main
 * looper, and the cache variants read from or write to ApiCache around the network call.
 */
package com.beltaro.dal.deviceDriver.driver

import android.os.Handler
import android.os.Looper
import android.util.Log
import apicache.ApiCache
import com.beltaro.common.errorhandler.error.network.NetworkError
import com.beltaro.common.errorhandler.error.network.NetworkException
import com.beltaro.common.notification.TelemetryManager
import com.beltaro.dal.deviceDriver.codec.DecoderInput
import com.beltaro.dal.deviceDriver.codec.DecoderOutput
import com.beltaro.dal.deviceDriver.codec.EncoderInput
import com.beltaro.dal.deviceDriver.codec.EncoderOutput
import com.beltaro.dal.deviceDriver.codec.ExternalCodec
import com.beltaro.dal.deviceDriver.codec.ICodec
import com.beltaro.dal.deviceDriver.codec.string.IStringCodec
import com.beltaro.dal.deviceDriver.common.type.EditOperation
import com.beltaro.dal.deviceDriver.common.type.node.NodeType
import com.beltaro.dal.deviceDriver.driver.model.APIVersion
import com.beltaro.dal.deviceDriver.driver.model.DriverMethod
import com.beltaro.dal.deviceDriver.driver.model.DriverModel
import com.beltaro.dal.deviceDriver.driver.model.MgmtProtocol
import com.beltaro.dal.deviceDriver.driver.model.RawCapabilities
import com.beltaro.dal.deviceDriver.driver.model.ResponseData
import com.beltaro.dal.deviceDriver.exception.DeviceDriverError
import com.beltaro.service.cache.Cache
import com.dravifen.CiscoLogger
import app.device.AccessNode
import app.device.IndirectNode
import app.device.Node
import app.result.Result
import device.serial.ContentRules
import driver.channel.DriverChannel
import driver.channel.RequestAction
import driver.channel.SpecialParameter
import app.util.TextUtils
import app.util.ValueUtils
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor

internal open class DriverImpl : AsyncDriver {


    /**
     * Read once per send in sendRequestAsync; when it is null at that moment, the queued task does
     * nothing and no response is produced for that request.
     */
    open var transport: DriverChannel? = null
    /**
     * Assigned only in invokeAsync, and only when the passed node is indirect; while set, it takes
     * precedence over node for telemetry.
     */
    var indirectNode: Node? = null
    /**
     * Base manager that telemetryManager binds to the current node through withNode on each
     * access.
     */
    var sharedTelemetryManager: TelemetryManager = TelemetryManager()

    open var node: Node? = null

    /**
     * Transactions are registered here by generateTransaction and looked up, completed or aborted
     * by id when transport responses arrive.
     */
    var reqTransactionManager: RequestTransactionManager =
        RequestTransactionManager.instance

    /**
     * Source of the driver's name, priority, protocol, capabilities and API versions; the getters
     * below fall back to "", 0, null, Unknown or COMMON when it is null.
     */
    open var model: DriverModel? = null

    override val name: String
        get() = model?.driverName ?: ""

    /**
     * Null when there is no model; staticMatch asserts it non-null after checking the model.
     */
    val supportedAPIVersions: List<APIVersion>?
        get() = model?.supportedAPIVersions

    override val priority: Int
        get() = model?.priority ?: 0

    open val mgmtProtocol: MgmtProtocol?
        get() = model?.mgmtProtocol

    open val rawCapabilities: RawCapabilities?
        get() = model?.rawCapabilities

    val servedNodeType: NodeType
        get() = model?.servedNodeType ?: NodeType.Unknown


    val className: String?
        get() = model?.driverClassName

    /**
     * The type of this driver, [DriverType.COMMON] when the model doesn't define one.
     */
    val type: DriverType
        get() = model?.type ?: DriverType.COMMON

    // Telemetry manager of the indirect node if one is set, else of the node
    val telemetryManager: TelemetryManager?
        get() {
            val node = indirectNode ?: this.node
            // Null when neither node is set, which turns every telemetry call in this class into a
            // no-op.
            return if (node != null) sharedTelemetryManager.withNode(node) else null
        }

    /**
     * Decode the responses of a request with the given codec
     * @param encoderStringInput: the input the request was encoded from
     * @param responses: the responses received for the request
     */
    private fun decode(
        codec: IStringCodec?,
        encoderStringInput: EncoderInput<String>,
        responses: List<TransportResponse<String>>
    ): DecoderOutput<String>? {
        // The decoder sees the method, path, data and operation of the original call, so it can
        // interpret the responses against the request that produced them.
        val decoderInput = DecoderInput<String>()
            .method(encoderStringInput.method)
            .path(encoderStringInput.path)
            .data(encoderStringInput.data)
            .responses(responses)
            .operation(encoderStringInput.operation)
        // Any codec exception is converted to a DeviceDriverError; a null codec yields null
        // instead of throwing.
        try {
            return codec?.decode(decoderInput)
        } catch (e: Exception) {
            throw DeviceDriverError.fromException(e)
        }

    }

    /**
     * One encoder input can produce several outputs, each becoming a separate transport request in
     * the transaction; a null codec returns null.
     */
    private fun encode(
        codec: IStringCodec?,
        encoderStringInput: EncoderInput<String>
    ): List<EncoderOutput<String>>? {

        try {
            return codec?.encode(encoderStringInput)
        } catch (e: Exception) {
            throw DeviceDriverError.fromException(e)
        }
    }

    /**
     * Stamps the caller's path under ORIGINALPATH into every output's special parameters, so it
     * travels with each transport request; a null path is stored as null.
     */
    private fun fillOrginalPathParamter(orginalPath: String?, encoderStringOutputs:List<EncoderOutput<String>>?) {
        encoderStringOutputs?.forEach{
            // A non-empty specialParameters must be a java.util.HashMap, or the cast throws
            // ClassCastException; an empty or missing one is replaced on the output.
            val specialPara: java.util.HashMap<SpecialParameter, Any?>? = if(ValueUtils.instance.isEmpty(it.specialParameters)) {
                HashMap<SpecialParameter, Any?>().also { map -> it.specialParameters = map }
            }else{
                it.specialParameters as java.util.HashMap<SpecialParameter, Any?>?
            }
            specialPara?.put(SpecialParameter.ORIGINALPATH, orginalPath)
        }
    }


    /**
     * Errors thrown while finding the codec are wrapped as DeviceDriverError, and a codec that is
     * not an IStringCodec is rejected with CodecError.
     */
    private fun getStringCodec(path:String?,method:DriverMethod?):IStringCodec{
        val codec = try {
            getCodec(path,method)
        } catch (e: Exception) {
            throw DeviceDriverError.fromException(e)
        }
        if (codec !is IStringCodec) {
            throw DeviceDriverError.CodecError.exception
        }
        return codec
    }



    fun handleResult(result: Result<String, Exception>) {
        // Telemetry runs on the main thread; sendRequestAsync calls this before feeding the
        // response back, so telemetry is queued independently of transaction handling.
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            when(result) {
                is Result.Success -> {
                    requestSuccess()
                    val successVal = result.value
                }
                is Result.Failure -> {
                    val exception = result.error
                    requestFail(exception)
                }
            }
        }
    }
    
    /**
     * Codec lookup and encode failures are reported through completion with a null return; a null
     * encode result also returns null, and completion is not called in that case.
     */
    fun generateTransaction(
        driverMethod: DriverMethod,
        path: String?,
        operation: EditOperation?,
        data: String?,
        timeout: Long,
        completion: (Result<String, Exception>) -> Unit
    ): RequestTransaction? {
        val stringCodec  = try {
            getStringCodec(path,driverMethod)
        } catch (e: Exception) {
            completion.invoke(Result.failure(e))
            return null
        }
        // startTransaction receives this input, and decoding later runs against the transaction's
        // driverRequest, so the same method, path, data and operation reach the decoder.
        val encoderStringInput = EncoderInput<String>(driverMethod, operation, path, data)
        val encoderStringOutputs: List<EncoderOutput<String>>?
        try {
            encoderStringOutputs = encode(stringCodec, encoderStringInput)
            fillOrginalPathParamter(path,encoderStringOutputs)
        } catch (e: Exception) {
            completion.invoke(Result.failure(e))
            return null
        }
        return if(encoderStringOutputs != null) {
                // The timeout goes to the transaction manager with the transaction; this class
                // never checks it itself.
                reqTransactionManager.startTransaction(encoderStringInput,encoderStringOutputs,completion,timeout)
            } else null

    }



    /**
     * Entry point for every transport reply. The order is: an error response aborts; an unknown
     * transaction or transport request is ignored; the codec is resolved again; the retry check
     * runs; and only when all responses are in is the full set decoded.
     */
    fun transportResponseAsync(transportResponse: TransportAsyncResponse<String>) {
        val driverReqTransactionId = transportResponse.driverReqTransactionId
        val transportReqId = transportResponse.transportReqId

        Log.d(TAG,"Received $transportResponse"  +
            " for request[ReqTransactionId: $driverReqTransactionId, transportReqId: $transportReqId]")

        val errorResponse = transportResponse.errorResponse
        // One failed transport request aborts the whole transaction, even if other requests in it
        // are still pending.
        if (errorResponse != null) {
            CiscoLogger.logCore.logWarning(TAG,"Unexpected response with error $errorResponse");
            reqTransactionManager.abortTransaction(driverReqTransactionId,errorResponse);
            return
        }

        val reqTransaction = reqTransactionManager.getTransaction(driverReqTransactionId)
        if (reqTransaction == null) {
            CiscoLogger.logCore.logWarning(TAG,"Unexpected response, it doesn't associate with any request transaction, ignore it!!!");
            return;
        }

        // The non-null assertion throws if a response carries no transport request id.
        val transportRequest = reqTransaction.getTransportRequest(transportReqId!!);
        if (transportRequest == null) {
            CiscoLogger.logCore.logWarning(TAG,"Unexpected response, it doesn't associate with any transport request, ignore it!!!");
            return;
        }


        // The codec is looked up again from the stored request rather than kept, so a lookup
        // failure at this point aborts the transaction.
        val stringCodec : IStringCodec? = try {
            getStringCodec(reqTransaction.driverRequest?.path,reqTransaction.driverRequest?.method)
        } catch (e: Exception) {
            reqTransactionManager.abortTransaction(driverReqTransactionId, e)
            return
        }




        //deal with retry,auth reply
        if (transportRequest.retryInterval > 0 && transportRequest.retryTimes > 0) {
            // Reached only when both retryInterval and retryTimes are positive; this single
            // response is decoded alone to learn whether the device wants a resend.
            val responses: MutableList<TransportResponse<String>> = arrayListOf()
            // Copies codec context from the request onto the response, so the decoder sees state
            // saved from the earlier exchange.
            if (transportRequest.codecContext != null) {
                transportResponse.codecContext = transportRequest.codecContext
            }
            responses.add(transportResponse)

            val decoderStringOutput = reqTransaction.driverRequest?.let {
                try {
                    decode(stringCodec, it, responses)
                } catch (e: Exception) {
                    reqTransactionManager.abortTransaction(driverReqTransactionId, e)
                    return
                }

            }
            if (decoderStringOutput != null && decoderStringOutput.needRetry) {
                // The check runs before retryCount is incremented. With retryTimes 3, resends are
                // scheduled at counts 0, 1 and 2, and a fourth needRetry at count 3 aborts the
                // transaction instead.
                if (transportRequest.retryCount >= transportRequest.retryTimes ) {
                    Log.i(TAG, "Exceed max retry times for $transportRequest")
                    reqTransactionManager.abortTransaction(driverReqTransactionId, DeviceDriverError.ManipulationErrors.exception)
                    return
                }
                Log.i(TAG, "Waiting for " + transportRequest.retryInterval + " seconds to retry $transportRequest...")
                // The timer task resends the same transport request and then increments its retry
                // count.
                ExpireTimer.instance.scheduleTask(Runnable {
                    sendRequestAsync(driverReqTransactionId,transportRequest)
                    transportRequest.incrementRetry()
                },
                    transportRequest.retryInterval
                )


                // A response that asks for a retry goes no further, so it never reaches
                // checkAllReceived; one with needRetry false falls through to normal handling.
                return
            }
        }

       // Nothing happens past this point until checkAllReceived returns true for this response;
       // the decode then uses every response collected in receivedTransportResponses.
       if (reqTransaction.checkAllReceived(transportResponse)) {
            Log.d(TAG, "Received all expected responses for $reqTransaction ")

           val decoderStringOutput = reqTransaction.driverRequest?.let {
               try {
                   // The map is an identity mapping; it only turns the collected values into a
                   // list, in the map's iteration order.
                   decode(stringCodec, it,reqTransaction.receivedTransportResponses.values.map {
                       return@map it
                   })
               } catch (e: Exception) {
                   reqTransactionManager.abortTransaction(driverReqTransactionId, e)
                   return
               }

           }
            // Reaching here needs a non-null driverRequest and a non-null codec output; otherwise
            // this throws. An empty next means the exchange is finished: a null data reports "OK",
            // and the caller's completion runs once the transaction is completed, unless an abort
            // or expiry already ended it.
            if (ValueUtils.instance.isEmpty(decoderStringOutput!!.next)) {
                val data = if (decoderStringOutput.data == null) "OK" else decoderStringOutput.data
                if (reqTransactionManager.completeTransaction(driverReqTransactionId))
                    reqTransaction.driverCompletion?.invoke(Result.success(data ?: "success decoderStringOutput data but it's empty"))
            }else {
                // Each descriptor the codec returned becomes a fresh TransportRequest and replaces
                // the transaction's set before sending; those responses come back here, so one
                // call can span several rounds. Example: two next requests produce two sends, and
                // completion fires only in a later round whose decode has an empty next.
                decoderStringOutput.next?.let { transportReqs ->
                    val nextTransportRequests  = java.util.ArrayList<TransportRequest<String>>(transportReqs.size)
                    for(req in transportReqs ) {
                        nextTransportRequests.add(TransportRequest(req))
                    }
                    reqTransaction.setNextTransportRequests(nextTransportRequests);
                    sendRequestsAsync(reqTransaction)
                }

            }

        }








    }
    open fun autoMatch(): String? {
        // The base driver cannot auto-match; the thrown error names the calling method, autoMatch,
        // taken from the anonymous object's enclosing method.
        throw DeviceDriverError.MethodNotImplement.getExceptionWithMessage(object {}.javaClass.enclosingMethod!!.name)
    }

    /**
     *  Returns the most suitable driver version for the node
     */
    fun staticMatch(): String? {
        // Without a node or a model there is nothing to match, so the result is null.
        val node = this.node ?: return null
        if (model == null) return null
        // The assertion throws when the model has no list of supported API versions.
        val apiVersions = this.supportedAPIVersions!!

        // Versions are tried in list order, and the first one whose match accepts the node wins.
        for (apiVersion in apiVersions) {
            val nodeMgmtProtocol = model?.mgmtProtocol
            val driverNodeMgmtProtocols = node.mgmtProtocols
            // Stays "" when either the node or the model declares no management protocol, so match
            // is asked with an empty protocol version.
            var protocolVersion: String? = ""
            if (driverNodeMgmtProtocols != null && nodeMgmtProtocol != null) {
                // driver and device does not match in protocol
                if (!driverNodeMgmtProtocols.containsKey(nodeMgmtProtocol.driverProtocol)) {
                    Log.i(TAG, "Node(${node.contentId}) doesn't support this driver's mgmt protocol: ${nodeMgmtProtocol.driverProtocol}")
                    return null
                }

                val mgmtProtocol = driverNodeMgmtProtocols[nodeMgmtProtocol.driverProtocol]
                protocolVersion = mgmtProtocol?.version
            }

            if (apiVersion.match(node.pid, protocolVersion, node.connectionType(), node.stackRole)) {
                val version = apiVersion.version
                // A version that matches without a version string resolves, for an indirect node,
                // to its management agent's address; with no agent, the next version is tried. On
                // a direct node, null is returned.
                if (version == null && node.isIndirect()) {
                    (node as IndirectNode).mgmtAgent?.let { return it.address }
                    continue
                }
                return version
            }
        }
        return null
    }

    /**
     * Only a NetworkException triggers telemetry; every other exception is only logged.
     */
    private fun requestFail(exception: Exception) {
        CiscoLogger.logCore.logVerbose(TAG,"requestFail exception ${exception.localizedMessage}")
        when (exception) {
            is NetworkException -> handleErrorTelemetry(exception)
        }
    }

    /**
     * When allowed, the web service check runs. An indirect node gets a ping test of the default
     * address and a direct one a reachability check, and the credential mismatch flag is cleared
     * in both cases.
     */
    private fun requestSuccess() {
        CiscoLogger.logCore.  logVerbose(TAG,"requestSuccess send telemetry")
        if (isAllowSendWebserviceTelemetry()) {
            telemetryManager?.checkWebServiceEnable(true)
        }

        if (indirectNode != null) {
            telemetryManager?.pingTestDefaultAddress()
        } else {
            telemetryManager?.checkReachability(true)
        }
        telemetryManager?.checkCredentialMismatch(true)
    }

    private fun handleErrorTelemetry(error: NetworkException) {
        CiscoLogger.logCore.  logVerbose(TAG,"handle exception ${error.message}")
        // A direct node whose MAC ContentRules treats as a default MAC sends no error telemetry.
        if (indirectNode == null &&
            node?.mac?.let { ContentRules.instance.isDefaultMac(it) } == true) {
            return
        }

        val node = indirectNode ?: this.node
        val mac = node?.mac
        val networkId = node?.networkId
        val ip = node?.ip
        // Telemetry needs the MAC, network id and IP of the node in use, and a device known to
        // ContentRules for that MAC.
        if (mac != null && networkId != null && ip != null &&
            ContentRules.instance.getDevice(mac) != null) {
            // Error codes other than timeout, unauthorized and password age-out are ignored.
            when (error.code) {
                NetworkError.NetworkRequestTimeOut.code -> {
                    telemetryManager?.pingTest(ip)
                }
                NetworkError.NetworkUnauthorized.code,
                NetworkError.NetworkUnauthorizedForSwitch.code -> {
                    telemetryManager?.checkCredentialMismatch(false)
                    telemetryManager?.checkReachability(true)
                }
                // Age-out marks the password as expired and clears the will-expire-soon state with
                // a count of 0.
                NetworkError.PasswordAgeOut.code -> {
                    CiscoLogger.logCore.logWarning(TAG, "NetworkError.PasswordAgeOut error, will send expiry notification")
                    telemetryManager?.sendPwdAgingExpiredTelemetry(networkId, mac, true)
                    telemetryManager?.sendPwdAgingWillExpireSoonTelemetry(networkId, mac, false, 0)
                }
            }
        }
    }

    /**
     * Defaults to true; only an indirect node whose device ContentRules knows is restricted, to
     * the value of that device's isMasterAp.
     */
    private fun isAllowSendWebserviceTelemetry(): Boolean {
        var allow = true
        val mac = indirectNode?.mac
        if (mac != null) {
            val device = ContentRules.instance.getDevice(mac)
            if (device != null) {
                allow = device.isMasterAp
            }
        }
        CiscoLogger.logCore.  logVerbose(TAG,"isAllowSendWebserviceTelemetry $allow")
        return allow
    }


    private fun sendRequestsAsync(reqTransaction: RequestTransaction) {
        // Sends every transport request currently held by the transaction, each tagged with the
        // transaction id so replies can be routed back.
        reqTransaction.transportRequests?.forEach {
            sendRequestAsync(
                reqTransaction.id,
                it.value
            )
        }
    }

    /**
     * The completion passed to the transport copies the request's method, path, operation, special
     * parameters and data onto the response, so transportResponseAsync can match and decode it
     * without the channel echoing them.
     */
    private fun sendRequestAsync(reqTransactionId: String?, transportRequest: TransportRequest<String>) {
        val completion = { result: Result<String, Exception> ->
            handleResult(result)
            val responseData = result.value()
            val error = result.error()
            val response = TransportAsyncResponse<String>()
                .driverReqTransactionId(reqTransactionId)
                .transportReqId(transportRequest.requestId)
                .errorResponse(error)

            response.responseData = responseData
            response.method = transportRequest.method
            response.path = transportRequest.path
            response.operation = transportRequest.operation
            response.specialParameters = transportRequest.specialParameters
            response.data = transportRequest.data
            receivedTransportResponseAsync(response)
        }
        // Takes a local copy so the task sees the transport as it was when the send was queued.
        val transport = transport
        // Runs on the class-wide single-thread executor, so sends from every DriverImpl are
        // started one at a time in submission order.
        CompletableFuture.runAsync({
            if (transport != null) {
                // A cast failure here, or in the data casts below, is thrown inside the task and
                // reported through exceptionally as a failed response.
                val specialParameters  =  transportRequest.specialParameters as java.util.HashMap<SpecialParameter,Any?>
                when (transportRequest.method) {
                    RequestAction.RPC -> {
                        val data: String = transportRequest.data as String
                        transport.write(data, transportRequest.type, transportRequest.path, specialParameters,completion)
                    }
                    RequestAction.EDIT -> {
                        val data: String = transportRequest.data as String
                        transport.editData(transportRequest.operation, data, transportRequest.type, transportRequest.path, specialParameters, completion)
                    }
                    RequestAction.GET -> {
                        transport.read(transportRequest.type, transportRequest.path, specialParameters,completion)
                    }
                    // GETCONFIG is the only action sent without special parameters.
                    RequestAction.GETCONFIG -> {
                        transport.readSimple(transportRequest.type, transportRequest.path, completion)
                    }
                    RequestAction.UPLOAD -> {
                        val data: String = transportRequest.data as String
                        transport.upload(data, transportRequest.type, transportRequest.path, specialParameters, completion)
                    }
                    RequestAction.DOWNLOAD -> {
                        // A download with no data saves to the local name "download".
                        val localFile: String = transportRequest.data?.let {
                            it as String
                        } ?: "download"
                        CiscoLogger.logCore.logWarning(TAG,"downloadAsync to $localFile")
                        transport.downloadFile(localFile, transportRequest.type, transportRequest.path, specialParameters, completion)
                    }
                    else -> {
                        // Any other action is answered with a NotSupport failure; it returns as an
                        // error response and aborts the transaction.
                        completion(Result.failure(DeviceDriverError.NotSupport.exception))
                    }
                }
            }
        }, executor).exceptionally { ex ->
            Log.e(TAG, "Send $transportRequest async failed! ")
            // Exceptions thrown in a runAsync task reach exceptionally wrapped in
            // CompletionException, which is already an Exception and is passed on as is; only
            // other Throwables are wrapped.
            val cause = if (ex is Exception) ex else Exception(ex)
            completion(Result.failure(cause))
            null
        }
    }

    /**
     * Hands the response straight to transportResponseAsync on the thread that ran the completion.
     */
    private fun receivedTransportResponseAsync(transportResponse: TransportAsyncResponse<String>) {
        transportResponseAsync(transportResponse)
    }

    protected fun processNotification(event: String?, data: String?) {
        CiscoLogger.logCore.logWarning(TAG, "processNotification not used with : $event $data")
    }

    /**
     * Every failure path ends in NotSupportWithCodecNotFound: an empty path, a missing node or
     * capabilities, no codec entry for this path, method and node address, a class that is not
     * both ICodec and ExternalCodec, or a reflection error.
     */
    protected fun getCodec(path: String?, apiMethod: DriverMethod?): ICodec<*> {
        val driverName = className
        if (TextUtils.instance.isEmpty(path)) {
            throw DeviceDriverError.NotSupportWithCodecNotFound.exception
        }

        val capabilities = rawCapabilities
        val node = node
        if (node != null && capabilities != null) {
            // The apiMethod assertion sits outside the try, so a null method throws a
            // NullPointerException, which getStringCodec wraps.
            capabilities.getAPICodec(path, apiMethod!!, node.address)?.let {
                try {
                    var clazz: Class<*> = Class.forName(it.codecClassName)
                    if (ICodec::class.java.isAssignableFrom(clazz) &&
                            ExternalCodec::class.java.isAssignableFrom(clazz)) {
                        val constructor = clazz.let {
                                // The codec class must declare a (Node, String, String)
                                // constructor, which receives the node plus the entry's source
                                // file and common source file; it is made accessible so non-public
                                // constructors also work.
                                it.getDeclaredConstructor(Node::class.java, String::class.java, String::class.java)
                                }.let {it1 ->
                                    it1.apply { isAccessible = true }
                                    }
                        return constructor.newInstance(node, it.sourceFile, it.commonSourceFile) as ICodec<*>
                    }
                } catch (ex: Exception) {
                    Log.e(TAG, "Get codec for driver($driverName) failed! ")
                    throw DeviceDriverError.NotSupportWithCodecNotFound.exception
                }
            }
        }

        Log.e(TAG, "Get codec for path($path) driver($driverName) failed!")
        throw DeviceDriverError.NotSupportWithCodecNotFound.exception
    }


    protected fun attachNodeMac(path: String): String {
        var getPath = path
        val mac = node?.mac
        // Example: path "/status" with MAC "aa" becomes "/status?mac=aa"; a path already
        // containing "?mac=", or a node without a MAC, is returned unchanged.
        if (!getPath.contains("?mac=") && !TextUtils.instance.isEmpty(mac)) {
            getPath += "?mac=$mac"
        }
        return getPath
    }


    open val capabilities: List<AccessNode>?
            /**
             * Returns the node's capabilities that this driver supports
             */
            get() {
                // Each access method the node exposes is kept only if rawCapabilities maps the
                // driver's protocol and that access path to a non-empty method list; no
                // rawCapabilities gives null, and a node with no access methods gives an empty
                // list.
                val capabilities: MutableList<AccessNode> = ArrayList()
                val protocol = mgmtProtocol?.driverProtocol
                val nodeCaps = node?.getAccessMethods()
                val callbackMap = this.rawCapabilities ?: return null
                if (nodeCaps != null) {
                    for (cap in nodeCaps) {
                        val api = cap.name.accessPath
                        val methods = callbackMap.apisToAccessMethods(protocol, api, node?.address)
                        if (!methods.isNullOrEmpty()) {
                            capabilities.add(AccessNode(cap.name, methods))
                        }
                    }
                }

                Log.d(TAG, "supportedCapabilities: \${supportedCapabilities}")
                return capabilities
            }

    companion object {
        private val TAG = DriverImpl::class.java.simpleName
        /**
         * One thread shared by all driver instances, so transport calls from every driver are
         * started strictly one after another.
         */
        private val executor = Executors.newFixedThreadPool(1) as ThreadPoolExecutor
    }


    override fun operationAsync(
        path: String?,
        data: String?,
        timeout: Long,
        completion: (Result<String, Exception>) -> Unit
    ) {
        invokeAsync(DriverMethod.OPERATION, path, EditOperation.UNKNOWN, data, timeout,null,completion)
    }

    override fun readAsync(
        path: String?,
        filter: String?,
        timeout: Long,
        completion: (Result<String, Exception>) -> Unit
    ) {
        // The filter travels as the request data, so the codec receives it in the encoder input.
        invokeAsync(DriverMethod.READ, path, EditOperation.UNKNOWN, filter, timeout,null,completion)
    }

    override fun readAsyncWithCache(macAddress: String, path: String, filter: String?, timeout: Long, isCachedData: Boolean, completion: (Result<ResponseData<String>, Exception>) -> Unit) {
        if(isCachedData){
            // The cache is keyed by MAC, path and filter; a hit with no stored value returns an
            // empty string as cached data.
            ApiCache.instance.getAPICache(macAddress,path, filter) { result: Result<Cache,Exception> ->
                when(result){
                    is Result.Success -> {
                        completion.invoke(Result.success(ResponseData.Cache(result.value?.value ?: "")))
                    }
                    is Result.Failure -> {
                        CiscoLogger.logCore.logError(TAG,"get cached data failed with error: ${result.error.localizedMessage})")
                        completion.invoke(Result.failure(result.error))
                    }
                }
            }

        } else{
            invokeAsync(DriverMethod.READ, path, EditOperation.UNKNOWN, filter, timeout){
                when (it) {
                    is Result.Success -> {
                        // Only successful network reads are cached; failures are passed through
                        // without touching the cache.
                        ApiCache.instance.saveOrUpdateAPICache(macAddress, path,it.value, filter)
                        completion.invoke(Result.success(ResponseData.Network(it.value)))
                    }
                    is Result.Failure -> {
                        completion.invoke(Result.failure(it.error))
                    }
                }
            }
        }
    }

    override fun writeAsync(
        path: String?,
        data: String?,
        operation: EditOperation?,
        timeout: Long,
        completion: (Result<String, Exception>) -> Unit
    ) {
        invokeAsync(DriverMethod.WRITE, path, operation, data, timeout,null,completion)
    }

    override fun writeAsyncWithCache(macAddress: String, path: String?, data: String?,
                                     operation: EditOperation?, timeout: Long, isCachedData: Boolean,
                                     completion: (Result<ResponseData<String>, Exception>) -> Unit) {
        if(isCachedData){
            // A null path is looked up under an empty path, with no filter, as the write result is stored.
            ApiCache.instance.getAPICache(macAddress, path?:"", null) { result ->
                when(result){
                    is Result.Success -> {
                        completion.invoke(Result.success(ResponseData.Cache(result.value?.value ?: "")))
                    }
                    is Result.Failure -> {
                        CiscoLogger.logCore.logError(TAG,"get cached data failed with error: ${result.error.localizedMessage})")
                        completion.invoke(Result.failure(result.error))
                    }
                }
            }
        }else {

            invokeAsync(DriverMethod.WRITE, path, operation, data, timeout){
                when (it) {
                    is Result.Success -> {
                        // Stored with no filter, so the null-filter lookup in the cached branch
                        // above finds it.
                        ApiCache.instance.saveOrUpdateAPICache(macAddress, path?:"",it.value)
                        completion.invoke(Result.success(ResponseData.Network(it.value)))
                    }
                    is Result.Failure -> {
                        completion.invoke(Result.failure(it.error))
                    }
                }
            }
        }
    }

    open fun invokeAsync(
        driverMethod: DriverMethod,
        path: String?,
        operation: EditOperation?,
        data: String?,
        timeout: Long,
        indirectNode:  Node? = null,
        completion: (Result<String, Exception>) -> Unit
    ) {
        Log.d(TAG, "Invoke driver method($driverMethod) asynchronously for path($path) ")
        // A null or direct node leaves any earlier indirectNode in place for both the driver and
        // its transport.
        if (indirectNode?.isIndirect() == true) {
            this.indirectNode = indirectNode
            this.transport?.indirectNode = indirectNode
        }

        // A null transaction means either the error was already reported to completion or the
        // codec yielded no outputs; nothing is sent in either case.
        val reqTransaction = generateTransaction(driverMethod,path,operation,data,timeout,completion)

        reqTransaction?.let {
            // Only exceptions thrown while queueing sends are caught here; failures inside the
            // sends come back later as transport error responses.
            try {
                sendRequestsAsync(it)
            } catch (ex: java.lang.Exception) {
                completion.invoke(Result.failure(ex))
            }
        }

    }
    /**
     * Any instance of DeviceIndirectDriver counts as indirect; every other driver is direct.
     */
    override val isDirectDriver: Boolean get() = this !is DeviceIndirectDriver
}
