/*
 * Sends one multipart/form-data POST per call with HttpURLConnection. The body holds each form
 * field as its own part, then, if given and readable, the file as a final part with the closing
 * boundary. Caller headers are applied after the defaults, so they can replace them. The status
 * code goes into a new Response together with the URL, and the body does too, but only for 200,
 * with its line breaks dropped. In finally the streams are closed and the connection is
 * disconnected; any exception propagates to the caller.
 */
package com.calnenex.osdk.network.service;

import com.calnenex.osdk.network.server.Response;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/********
 * <pre>
 * 以 multipart/form-data 方式发送 POST 请求（表单参数与可选的文件），
 * 并将得到的应答打包成 Response 对象返回
 * </pre>
 **************/

public class HttpPost {
    public static final boolean DebugHttpPost = false;
    private static final String TAG = "HttpPost";

    private static final String PREFIX = "--";//前缀
    private static final String LINE_END = "\r\n";//换行
    private static final String CONTENT_TYPE = "multipart/form-data"; // 内容类型
    /**
     * Base timeout of 30 000 ms; posts with a file use ten times this, 300 000 ms, for both
     * connect and read.
     */
    private static final int TIME_OUT = 30 * 1000; // 超时时间
    private static final String CHARSET = "utf-8"; // 设置编码

    public static Response postMessage(String postUrl, LinkedHashMap<String, String> request, LinkedHashMap<String, String> headers) throws Exception {
        // Same as postMessageWithFile with no file part.
        return postMessageWithFile(postUrl, request, null, headers);
    }

    public static Response postMessageWithFile(String postUrl, LinkedHashMap<String, String> request, File file, LinkedHashMap<String, String> headers) throws Exception {
        // A fresh random boundary for each request; per multipart rules the same string must
        // appear in the Content-Type header and before every part.
        String BOUNDARY = UUID.randomUUID().toString(); // 边界标识 随机生成
        StringBuilder responseMessage = new StringBuilder();
        URL url = new URL(postUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        if (file != null) {
            conn.setReadTimeout(TIME_OUT * 10);
            conn.setConnectTimeout(TIME_OUT * 10);
        } else {
            conn.setReadTimeout(TIME_OUT);
            conn.setConnectTimeout(TIME_OUT);
        }

        conn.setDoInput(true); // 允许输入流
        conn.setDoOutput(true); // 允许输出流
        conn.setUseCaches(false); // 不允许使用缓存
        conn.setRequestMethod("POST"); // 请求方式
        conn.setRequestProperty("Charset", CHARSET); // 设置编码
        conn.setRequestProperty("connection", "keep-alive");
        conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";" + "boundary=" + BOUNDARY);
        // Applied last, so a caller key equal to one set above, such as Content-Type, replaces the
        // default value.
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        DataOutputStream dos = null;
        BufferedReader bufferedReader = null;
        int responseCode;
        try {
            OutputStream outputSteam = conn.getOutputStream();
            dos = new DataOutputStream(outputSteam);

            // An empty map writes no field parts at all.
            if (request != null && !request.isEmpty()) {
                String reply = getString(request, BOUNDARY);
                // getBytes without an argument encodes with the platform default charset.
                dos.write(reply.getBytes());
            }
            // 当文件不为空，把文件包装并且上传
            if (file != null) {
                // A missing or unreadable file is skipped silently instead of failing the request.
                if (file.exists() && file.canRead()) {
                    byte[] text = getFilePackage(file, BOUNDARY);
                    if (text != null)
                        dos.write(text);
                }
            }

            dos.flush();
            // Blocks for the server's status line, within the read timeout.
            responseCode = conn.getResponseCode();
            // For any status other than 200 the body is not read, and responseString ends up
            // empty.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                // readLine strips line terminators, so a multi-line body is joined into one line.
                while ((line = bufferedReader.readLine()) != null) {
                    responseMessage.append(line);
                }
            }
        } finally {
            // Close failures are ignored so they cannot replace an exception already thrown or
            // discard a reply already read.
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException ignored) {
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ignored) {
                }
            }
            conn.disconnect();
        }
        // Reached only when the try block completes, so responseCode is always assigned here.
        Response result = new Response();
        result.responseCode = responseCode;
        result.responseString = responseMessage.toString();
        result.RequestURL = postUrl;
        return result;
    }

    /**
     * Builds the whole file part in memory, so memory use grows with file size. The part holds a
     * boundary line, headers naming the field fname and the file, a blank line, the raw bytes,
     * CRLF, and finally "--B--\r\n" for boundary B, which ends the body. Returns null when the
     * file is null or missing.
     */
    private static byte[] getFilePackage(File file, String boundary) throws IOException {
        if (file == null)
            return null;
        if (!file.exists())
            return null;

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        StringBuffer sb = new StringBuffer();
        sb.append(PREFIX);
        sb.append(boundary);
        sb.append(LINE_END);
        sb.append("Content-Disposition: form-data; name=\"fname\"; filename=\"" + file.getName() + "\"" + LINE_END);
        sb.append("Content-Type: application/octet-stream; charset=" + CHARSET + LINE_END);
        sb.append(LINE_END); // 参数头设置完以后需要两个换行，然后才是参数内容
        // 上传参数部分
        outputStream.write(sb.toString().getBytes());

        InputStream inputStream = new FileInputStream(file);
        // Copies in 1024-byte chunks, writing only the retval bytes actually read each time.
        byte[] buf = new byte[1024];
        int retval = 0;
        while ((retval = inputStream.read(buf)) != -1) {
            outputStream.write(buf, 0, retval);
        }
        // 关闭输入流
        inputStream.close();

        outputStream.write(LINE_END.getBytes());
        // The trailing -- marks the final boundary, so this part must come last in the body.
        outputStream.write((PREFIX + boundary + PREFIX + LINE_END).getBytes());
        return outputStream.toByteArray();
    }

    /**
     * Formats one part per field in map order: for key id and value 7 with boundary B it emits
     * "--B\r\nContent-Disposition: form-data; name=id\r\n\r\n7\r\n".
     */
    private static String getString(LinkedHashMap<String, String> request, String BOUNDARY) {
        Set<String> keys = request.keySet();
        StringBuilder build = new StringBuilder();
        for (String key : keys) {
            String patam = request.get(key);
            String agrs = "name=" + key;
            build.append(PREFIX + BOUNDARY + LINE_END + "Content-Disposition: form-data; " + agrs + LINE_END + LINE_END + patam + LINE_END);
        }
        return build.toString();
    }
}
