/*
 * Implements storage as HTTP calls to a file server. Each operation targets {server
 * url}/{action}?path={encoded path}, with the actions upload, download, delete, exists, size and
 * ticket. Every reply except a successful download is a JSON envelope read by getData, which
 * returns its data string or throws a KDException with the server's message. exists and
 * getFileSize parse that string. A download returns the body as a stream that holds its own HTTP
 * client until it is closed.
 */
package kd.bos.fileservice.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.utils.HttpClientUtil;
import kd.bos.filestorage.spi.AbstractFileStorageService;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 平台文件服务器的存储实现，经 HttpClientUtil 访问配置中的文件服务器地址。
 * 文件服务器以 JSON {"success":..,"data":..,"message":..} 应答，下载时直接返回文件内容。
 */
public class FileServerStorage extends AbstractFileStorageService {

    @Override
    public String upload(InputStream in, String path, String fileName, boolean createNewFileWhenExists,
            Map<String, String> headers) throws IOException {
        Map<String, Object> params = new HashMap<>();
        params.put("file", in);
        params.put("fileFileName&", fileName);
        // URLEncoder also encodes slashes and turns spaces into plus signs. For example, path /a
        // b.pdf with the flag off gives .../upload?path=%2Fa+b.pdf&createNew=false.
        String url = url("upload", path) + "&createNew=" + createNewFileWhenExists;
        return getData(HttpClientUtil.doPost(url, headers, params, null, true, true, null), BosErrorCode.uploadFailed);
    }

    /**
     * userAgent 为 JSON 对象时作为请求头逐个发送，否则作为 User-Agent 发送。关闭返回的流时释放连接。
     */
    @Override
    public InputStream getInputStream(String path, String userAgent) throws IOException {
        HttpGet get = new HttpGet(url("download", path));
        // A value starting with { is parsed as JSON, and each of its values is sent through
        // String.valueOf. A value that is not valid JSON fails here, before any request is sent.
        if (userAgent != null && userAgent.startsWith("{")) {
            JSON.parseObject(userAgent).forEach((key, value) -> get.setHeader(key, String.valueOf(value)));
        } else if (userAgent != null) {
            get.setHeader("User-Agent", userAgent);
        }
        // Creates a fresh client for each download, since closing the returned stream also closes
        // the client.
        CloseableHttpClient client = HttpClientUtil.getCloseableHttpsClients(null);
        CloseableHttpResponse response = client.execute(get);
        int status = response.getStatusLine().getStatusCode();
        if (status != 200) {
            try {
                // A failure envelope throws with the server's message. If the body claims success,
                // the HTTP status is thrown instead. The client is closed in either case.
                getData(EntityUtils.toString(response.getEntity()), BosErrorCode.downloadFailed);
                throw new KDException(BosErrorCode.downloadFailed, "HTTP " + status + " " + path);
            } finally {
                client.close();
            }
        }
        return new FilterInputStream(response.getEntity().getContent()) {
            @Override
            public void close() throws IOException {
                try {
                    // Closes the body first, then the client, even if the first close throws;
                    // callers must close the stream to release the connection.
                    super.close();
                } finally {
                    client.close();
                }
            }
        };
    }

    @Override
    public void delete(String path) throws IOException {
        // Only success is checked; the data returned by delete is discarded.
        getData(HttpClientUtil.doPost(url("delete", path), null, null, null, true, false, null), BosErrorCode.deleteFailed);
    }

    @Override
    public boolean exists(String path) throws IOException {
        // parseBoolean gives false for anything other than true in any letter case, and also for
        // null data.
        return Boolean.parseBoolean(get("exists", path));
    }

    @Override
    public long getFileSize(String path) throws IOException {
        return Long.parseLong(get("size", path));
    }

    @Override
    public String getTicket() throws IOException {
        // Sends an empty path, so the URL ends in ?path=.
        return get("ticket", "");
    }

    private String get(String action, String path) throws IOException {
        // Failures from exists, size and ticket also carry the downloadFailed code.
        return getData(HttpClientUtil.doGet(new HttpGet(url(action, path)), null, null), BosErrorCode.downloadFailed);
    }

    private String url(String action, String path) throws IOException {
        return config.getFileServerHttpUrl() + "/" + action + "?path=" + URLEncoder.encode(path, "UTF-8");
    }

    /**
     * 解析平台服务器的JSON应答，返回data；success不为true时以message按错误码抛出异常。
     */
    public static String getData(String body, ErrorCode errorCode) {
        JSONObject result = JSON.parseObject(body);
        // getBooleanValue is false when success is missing, so such a reply counts as a failure.
        if (!result.getBooleanValue("success")) {
            throw new KDException(errorCode, result.getString("message"));
        }
        return result.getString("data");
    }
}
