/*
 * Common codec: the request to the device for one driver call, sent to the same path as the call.
 */

/** One request: the path as called, no retry, the headers given. */
function deviceRequest(transportMethod, path, data, headers) {
    return {
        type: "URL",
        path: path,
        transportMethod: transportMethod,
        data: data === null || data === undefined ? "" : String(data),
        async: "false",
        specialParameters: headers ? {headers: headers} : {}
    };
}

/** The body of the last reply, or null when it is empty. */
function replyBody(responses) {
    var replies = parseJson(responses) || [];
    var last = replies.length > 0 ? replies[replies.length - 1] : null;
    var body = last ? last.responseData : null;
    return body === null || body === undefined || String(body) === "" ? null : String(body);
}
