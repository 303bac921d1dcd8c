/*
 * Device codec: a read is a GET of the path, with the read's filter (its data: an interface name,
 * a MAC address, ...) as the query parameter "filter"; a write is the edit of the path with its
 * operation (create, replace, merge, delete) and the call's data as body, an operation is a POST
 * of the data to the path. A read whose data holds a username and password is a login check: it
 * is sent with those as Basic authorization. An operation whose data names a file (fileName and
 * fileType) sends that file as multipart form data. The device's reply body is the call's result,
 * except that an operation answered with {"file": path} whose data names a fileName fetches that
 * file from the device and keeps it under that name (the result is then the download's).
 */
function encode(method, operation, data, path) {
    var params = parseJson(data);
    if (method == "read") {
        if (params && params.username !== undefined && params.password !== undefined) {
            return JSON.stringify([deviceRequest("GET", path, "", {
                Authorization: "Basic " + Base64.encode(params.username + ":" + params.password)
            })]);
        }
        return JSON.stringify([deviceRequest("GET", filtered(path, data), "")]);
    }
    if (method == "write") {
        var edit = deviceRequest("EDIT", path, data);
        edit.operation = operation;
        return JSON.stringify([edit]);
    }
    if (method == "operation") {
        if (params && params.fileName && params.fileType) {
            var upload = deviceRequest("UPLOAD", path, data);
            upload.specialParameters.formdata = [
                {name: "params", value: String(data)},
                {name: "file", fileName: params.fileName, fileType: params.fileType, contentType: "application/octet-stream"}
            ];
            return JSON.stringify([upload]);
        }
        return JSON.stringify([deviceRequest("RPC", path, data)]);
    }
    throw codecError("notSupported");
}

/** The path with a read's filter added to its query, or the path when there is none. */
function filtered(path, filter) {
    if (filter === null || filter === undefined || String(filter) === "") {
        return path;
    }
    return path + (path.indexOf("?") < 0 ? "?" : "&") + "filter=" + encodeURIComponent(String(filter));
}

function decode(method, operation, data, path, responses) {
    var replies = parseJson(responses) || [];
    var reply = parseJson(replyBody(responses));
    var params = parseJson(data);
    if (replies.length > 0 && replies[0].method == "RPC" && reply && reply.file && params && params.fileName) {
        return JSON.stringify({data: null, next: [deviceRequest("DOWNLOAD", reply.file, params.fileName)]});
    }
    return JSON.stringify({data: replyBody(responses)});
}

function error(path, error) {
    return "";
}
