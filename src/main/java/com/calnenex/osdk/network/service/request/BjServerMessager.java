/*
 * Implements ServerMessager by handing a file upload, with its headers and form parameters,
 * straight to HttpPost.postMessageWithFile and returning that Response unchanged.
 */
package com.calnenex.osdk.network.service.request;

import com.calnenex.osdk.network.server.Response;
import com.calnenex.osdk.network.server.ServerMessager;
import com.calnenex.osdk.network.service.HttpPost;

import java.io.File;
import java.util.LinkedHashMap;

/**
 * @类名 BjServerMessager
 */
public class BjServerMessager implements ServerMessager {
    @Override
    public Response postMessageWithFile(String action, LinkedHashMap<String, String> header, File file,
                                        LinkedHashMap<String, String> params) throws Exception {
        // Exceptions from the HTTP call are not caught here, so they reach the caller.
        return HttpPost.postMessageWithFile(action, header, file, params);
    }
}
