/*
 * Builds a registry of device drivers when constructed. Driver model JSON assets are read and each
 * model's class is loaded by reflection, then the model is filed into a special or a common map by
 * its type. matchRightDriver later creates a fresh driver per model for a given node. It tries
 * special models before common ones and binds a driver when its match returns a non-empty
 * apiVersion and the node accepts it. The three maps are filled in init, and newDriver depends on
 * the class map, so a model only yields drivers while its class stays registered.
 */
package com.beltaro.dal.deviceDriver.driver

import android.content.Context
import android.util.Log
import app.device.Node
import app.util.TextUtils
import app.util.ValueUtils
import com.beltaro.MainApplication
import com.beltaro.common.utility.extension.readJsonAsset
import com.beltaro.dal.deviceDriver.common.type.node.NodeType
import com.beltaro.dal.deviceDriver.driver.model.DriverModel
import com.beltaro.dal.deviceDriver.exception.DeviceDriverException
import driver.channel.TransportFactory
import org.json.JSONObject

/**
 * DriverManager manages driver model defined in driver JSON files and driver implement classes.
 */
open class DriverManager(private val context:Context){

    /**
     * Keyed by driverName, so a later model file with the same name replaces the earlier entry.
     */
    private var specialDriverModels = HashMap<String, DriverModel>()
    private var commonDriverModels = HashMap<String, DriverModel>()
    /**
     * newDriver refuses any model whose class is absent here, including after
     * unregisterDriverClass removes it.
     */
    private var driverClasses = HashMap<String, Class<*>>() // String: Class name  Class: Loaded class

    private var driverModelFiles = ArrayList<String>()

    /**
     * registerDriverModelFile must run first; with an empty file list loadDriverModel returns
     * false and nothing is registered.
     */
    init {
        registerDriverModelFile()
        if(!loadDriverModel()){
            Log.i(TAG,"Southbound init failed!")
        }else{
            Log.i(TAG,"Southbound init successful!")
        }
    }


    /**
     * Get driver model with driver name
     *
     * @param driverName
     * @return Driver model
     */
    fun getDriverModel(driverName :String?):DriverModel?{
        // Common models are checked first here, while matching prefers special ones; a name
        // present in both maps returns the common model.
        if(commonDriverModels.containsKey(driverName)) return commonDriverModels.get(driverName)
        if(specialDriverModels.containsKey(driverName)) return specialDriverModels.get(driverName)
        return null
    }

    protected fun getDriverClass(driverClassName: String?): Class<*>? {
        return if (driverClasses.containsKey(driverClassName)) driverClasses[driverClassName] else null
    }

    /**
     * Match right driver for the node
     *
     * @param node
     * @return boolean flag of matching result
     */
    fun matchRightDriver(node: Node):Boolean{
        // When any special model matches, common models are never tried.
        if(this.doMatch(node, this.specialDriverModels)) return true
        if(this.doMatch(node,this.commonDriverModels)){
            Log.i(TAG,"${node.toString()} finally matched a common driver(${node.driver?.name})")
            return true
        }
        Log.i(TAG,"Can't match right driver node(id:${node.id}, contentId:${node.contentId})!")
        return false
    }

    private fun doMatch(node: Node, driverModels: Map<String,DriverModel>): Boolean{
        // The loop does not stop at the first match; every later model is still instantiated and
        // offered to the node.
        var isMatched = false
        driverModels.forEach { (name,model) ->
            val driver = this.newDriver(model, node)
            var apiVersion: String? = null
            if(driver!=null){
                Log.i(TAG, "Start to check if driver($name) is right for node(id:${node.id}, contentId:${node.contentId})...")
                try {
                    // Any exception from staticMatch falls back to autoMatch, but only
                    // DeviceDriverException is caught there; other exceptions propagate out of
                    // doMatch.
                    apiVersion = driver.staticMatch()
                } catch (e: Exception) {
                    Log.i(TAG, "Driver($name) unsupported static match")
                    try{
                        apiVersion = driver.autoMatch()
                    }catch (e: DeviceDriverException){
                        Log.i(TAG, "Driver($name) unsupported auto match")
                    }
                }
                // A null or empty apiVersion means no match, e.g. staticMatch returning "" skips
                // this driver.
                if(!TextUtils.isEmpty(apiVersion)){
                    if(node.offerDriver(driver)){
                        // The matched apiVersion string is stored as the node's address.
                        node.address = apiVersion
                        val servedNodeType = driver.servedNodeType
                        // NodeType.Unknown leaves the node's existing type untouched.
                        if(servedNodeType != NodeType.Unknown){
                            node.type = servedNodeType
                        }
                        Log.i(TAG, "Node(id:${node.id}, contentId:${node.contentId}) match to ${driver.type} driver($name) apiVersion($apiVersion)")
                        isMatched = true
                    }

                }
            }
        }
        return isMatched
    }

    private fun loadDriverModel(): Boolean{

        if(ValueUtils.isEmpty(this.driverModelFiles)) return false

        for (driverModelFile in this.driverModelFiles) {
            try {
                // An exception in any file stops loading and returns false; models from earlier
                // files stay registered, later files are never read.
                val driverModelString = context.readJsonAsset(driverModelFile)
                val rawJson = JSONObject(driverModelString)
                val driverModel = DriverModel(rawJson)
                val driverName = driverModel.driverName
                val driverClassName = driverModel.driverClassName

                // A model whose class cannot be loaded is skipped without failing the whole load.
                if(!this.registerDriverClass(driverClassName)) continue

                when (driverModel.type) {
                    DriverType.COMMON -> {
                        Log.i(TAG, "Registered common driver model(name:$driverName, className:$driverClassName)")
                        commonDriverModels[driverName] = driverModel
                    }

                    DriverType.SPECIAL -> {
                        Log.i(TAG, "Registered special driver model(name:$driverName, className:$driverClassName)")
                        specialDriverModels[driverName] = driverModel
                    }

                    else -> {
                        Log.e(TAG, "Unknown driver type!")
                    }

                }

            }catch (e:Exception){
                Log.i(TAG,"Load driver model failed! ",e)
                return false
            }
        }
        return true
    }

    private fun newDriver(model: DriverModel?, node: Node): DriverImpl? {

        if(model == null || model.driverClassName == null) return null

        val driverClassName = model.driverClassName!!

        if (!driverClasses.containsKey(driverClassName)) {
            Log.e(TAG, "Driver class($driverClassName) not found!")
            return null
        }

        try {
            val driverClass = driverClasses.get(driverClassName)
            // Needs a public no-argument constructor; a class that is not a DriverImpl fails the
            // cast, is caught below and yields null.
            val driver = driverClass!!.newInstance() as DriverImpl
            // The transport is chosen from the model's mgmtProtocol and bound to this node before
            // the driver is returned.
            val transport = TransportFactory.create(model.mgmtProtocol, node)
            driver.node = node
            driver.model = model
            driver.transport = transport
            Log.i(TAG, "Create new driver(${model.driverName}) successful!")
            return driver as DriverImpl
        } catch (e: Exception) {
            Log.e(TAG, "Create new driver(${model.driverName}) failed!")
            return null
        }

    }

    private fun registerDriverClass(driverClassName: String): Boolean {
        // Already registered names return true without reloading, so models sharing a class share
        // one Class object.
        if (driverClasses.containsKey(driverClassName)) return true

        try {
            val newClass = Class.forName(driverClassName)
            try {
                // The trial instance is discarded and a failure is only logged; the class is still
                // registered, so newDriver may later return null for it.
                newClass.newInstance()
                Log.i(TAG, "$driverClassName Object Created")
            } catch (e: Exception) {
                Log.i(TAG, "Driver class($driverClassName) doesn't be inited")
            }
            driverClasses[driverClassName] = newClass
            Log.i(TAG, "Register driver class($driverClassName) successful!")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Register driver class($driverClassName) failed! ")
            return false
        }
    }

    private fun registerDriverModelFile(){
        // Files load in this order, so for a duplicate driverName the last file wins.
        driverModelFiles.add("JSResources/driver/device/device_indirect_driver.json")
        driverModelFiles.add("JSResources/driver/device/me/me_wlc_restful_driver.json")
        driverModelFiles.add("JSResources/driver/device/me/switch_restful_driver.json")
        driverModelFiles.add("JSResources/driver/device/eastman/eastman_restconf_underlay_driver.json")

    }

    /**
     * Unregister driver class
     *
     * @param driverClassName
     * @return boolean flag of unregister result
     */
    fun unregisterDriverClass(driverClassName: String?): Boolean {
        // Returns true even for a null or unknown name; models naming this class remain in the
        // model maps but can no longer produce drivers.
        driverClasses.remove(driverClassName)
        Log.e(TAG, "unregister driver class($driverClassName) successful!")
        return true
    }

    companion object {

        private val TAG = DriverManager::class.java.simpleName
        /**
         * Created on first access with the application context, which is when the driver files are
         * actually loaded.
         */
        val shared by lazy { DriverManager(MainApplication.appContext) }

    }

}
