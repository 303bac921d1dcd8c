/*
 * Declares the operations a driver channel must offer for a device node: write, read, file upload
 * and download, and edit. Every operation is asynchronous and reports through a completion
 * callback carrying either a string result or an exception. Most operations take a path type, a
 * path and optional special parameters.
 */
package driver.channel

import app.device.Node
import app.result.Result
import com.beltaro.dal.deviceDriver.common.type.DriverProtocol
import com.beltaro.dal.deviceDriver.common.type.EditOperation

/**
 * ip and channelId can be changed after construction, and indirectNode is optional, while node is
 * required.
 */
abstract class DriverChannel(var ip: String? = null, val port: Int = 0, private val driverProtocol: DriverProtocol? = null, var channelId: String? = null, val node: Node, var indirectNode: Node? = null) {
    // WRITE
    abstract fun write(
        data: String?,
        type: PathType?,
        path: String?,
        specialParameters: MutableMap<SpecialParameter, Any?>?,
        completion: (result: Result<String, Exception>) -> Unit
    )

    /**
     * A reduced read that takes no special parameters; its result still arrives only through
     * completion.
     */
    abstract fun readSimple(
        type: PathType?,
        path: String?,
        completion: (result: Result<String, Exception>) -> Unit
    )

    // READ
    abstract fun read(
        type: PathType?,
        path: String?,
        specialParameters: MutableMap<SpecialParameter, Any?>?,
        completion: (result: Result<String, Exception>) -> Unit
    )

    // UPLOAD FILE
    abstract fun upload(
        file: String?,
        type: PathType?,
        path: String?,
        specialParameters: MutableMap<SpecialParameter, Any?>?,
        completion: (result: Result<String, Exception>) -> Unit
    )

    // DOWNLOAD FILE
    abstract fun downloadFile(
        fileName: String,
        type: PathType?,
        path: String?,
        specialParameters: MutableMap<SpecialParameter, Any?>?,
        completion: (result: Result<String, Exception>) -> Unit
    )

    // EDIT OPERATION
    abstract fun editData(
        operation: EditOperation?,
        data: String?,
        type: PathType?,
        path: String?,
        specialParameters: MutableMap<SpecialParameter, Any?>?,
        completion: (result: Result<String, Exception>) -> Unit
    )
}
