/*
 * Builds and sends synchronous HTTP(S) GET and POST requests with Apache HttpClient and returns
 * the response body as a string. doGet copies headers onto a caller-built HttpGet. doPost builds
 * an HttpPost and fills its headers and body through assemblyHeadersParams. Both end in
 * sendRequest, which creates a fresh client with the given timeout, runs the request, unzips a
 * gzip body on a 200 reply and closes the client. Calls share no state apart from the logger.
 */
package kd.bos.fileservice.utils;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.api.Probe;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

public class HttpClientUtil {
	private static Log logger = LogFactory.getLog(HttpClientUtil.class);
	
	/**
	 * The timeout string is parsed as milliseconds and used for the connect, socket and
	 * pool-request timeouts alike; an empty or null value gives 60000. A non-numeric value throws
	 * NumberFormatException before the try block, so it is not wrapped in KDException. TLS uses
	 * the default SSL context and the default hostname verifier.
	 */
	public static CloseableHttpClient getCloseableHttpsClients(String timeouts) {
		int timeout = StringUtils.isNotEmpty(timeouts) ? Integer.parseInt(timeouts) : 60 * 1000;
		try {
			SSLConnectionSocketFactory scsf = new SSLConnectionSocketFactory(
					SSLContexts.createDefault(),
					SSLConnectionSocketFactory.getDefaultHostnameVerifier());
			return HttpClients.custom()
					.setDefaultRequestConfig(
							RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).setConnectionRequestTimeout(timeout).build())
					.setSSLSocketFactory(scsf).build();
		} catch (Exception e) {
			logger.error(e);
			throw new KDException(BosErrorCode.fileserviceException,e);
		}
	}
	/**
	 * http的get请求
	 * 
	 * @param get
	 * @param header
	 * @param timeout
	 * @return
	 * @throws IOException
	 * @throws ParseException
	 */
	public static String doGet(HttpGet get, Map<String, String> header, String timeout) throws IOException, ParseException {

		// Each header value replaces any header of the same name already on the request; a null
		// map adds nothing.
		assemblyHeaders(get, header);
		return sendRequest(get, timeout);
	}

	/**
	 * http的POST请求
	 * 
	 * @param url
	 * @param postParam
	 * @return
	 * @throws IOException
	 * @throws ParseException
	 */
	public static String doPost(String url, Map<String, String> header, Map<String, Object> postParam, String postBody,
			boolean isUrlEncodeParam, boolean isMultipartData, String timeout) throws IOException, ParseException {

		HttpPost post = new HttpPost(url);
		// isUrlEncodeParam is passed on as the isFormParam switch, so false means a JSON or raw
		// string body rather than form data.
		assemblyHeadersParams(post, header, postParam, postBody, isUrlEncodeParam, isMultipartData);
		return sendRequest(post, null, timeout);
	}

	public static String sendRequest(HttpRequestBase method, String timeOut) throws IOException, ParseException {
		return sendRequest(method, null, timeOut);
	}

	/**
	 * Returns the body for any status: a non-200 reply is only logged, and its body is still read
	 * and returned. Any failure is logged and rethrown unchanged, and the elapsed-time line is
	 * logged only on success.
	 */
	public static String sendRequest(HttpRequestBase method, HttpContext httpContext, String timeout) throws IOException, ParseException {
		long startTime = System.currentTimeMillis();
		String ret = null;
		// A new client is built on every call and is closed once the response is read.
		CloseableHttpClient httpClient = getCloseableHttpsClients(timeout);
		try {
			Probe.touch("http");
			HttpResponse httpResponse;
			if (null == httpContext) {
				httpResponse = httpClient.execute(method);
			} else {
				httpResponse = httpClient.execute(method, httpContext);
			}
			HttpEntity entity = httpResponse.getEntity();
			if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()) {
				if (entity.getContentEncoding() != null) {
					// The header's full string form is compared, so decompression happens only
					// when the Content-Encoding value is exactly gzip, ignoring case; any other
					// encoding is read as it arrives.
					if ("Content-Encoding: gzip".equalsIgnoreCase(entity.getContentEncoding().toString())) {
						httpResponse.setEntity(new GzipDecompressingEntity(httpResponse.getEntity()));
						entity = httpResponse.getEntity();
					}
				}
			} else {
				logger.error("HttpClient sendRequest 请求失败，状态码：" + httpResponse.getStatusLine().getStatusCode());
			}
			// The body must be consumed here, before the finally block closes the client and its
			// connections.
			ret = EntityUtils.toString(entity);
		} catch (Exception e) {
			logger.error("HttpClient Request Exception:", e);
			throw e;
		} finally {
			httpClient.close();
		}
		logger.info("HttpClient 本次访问耗时：" + (System.currentTimeMillis() - startTime));
		return ret;
	}

	/**
	 * 在请求中添加头部信息
	 * 
	 * @param get
	 * @param header
	 */
	public static void assemblyHeaders(HttpGet get, Map<String, String> header) {
		if (header == null) {
			return;
		}
		for (Entry<String, String> entry : header.entrySet()) {
			get.setHeader(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * 在post请求中设置header、参数
	 * 
	 * @param post
	 * @param header
	 * @param postParam
	 */
	public static void assemblyHeadersParams(HttpPost post, Map<String, String> header, Map<String, Object> postParam,
			String postBody, boolean isFormParam, boolean isMultipartData) {

		if (header != null) {
			for (Entry<String, String> entry : header.entrySet()) {
				post.setHeader(entry.getKey(), entry.getValue());
			}
		}
		try {

			HttpEntity paramEntity;
			// There are three body shapes: form fields when isFormParam is true and
			// isMultipartData is false, multipart when both are true and postParam is non-null,
			// and otherwise a string body. In the multipart case with a null postParam, no entity
			// is set at all.
			if (isFormParam) {
				if (!isMultipartData) {
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					if (postParam != null) {
						for (Entry<String, Object> entry : postParam.entrySet()) {
							// Values are cast to String, so a non-String value throws
							// ClassCastException, which the catch below wraps in KDException. A
							// null postParam yields an empty form.
							nvps.add(new BasicNameValuePair(entry.getKey(), (String) entry.getValue()));
						}
					}
					post.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
				} else if (postParam != null) {
					MultipartEntityBuilder builder = MultipartEntityBuilder.create();
					builder.setCharset(Charset.forName("UTF-8"));
					builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
					for (Entry<String, Object> entry : postParam.entrySet()) {
						// 文件流参数，文件名取自 key + "FileName&" 对应的值
						if (entry.getValue() instanceof InputStream) {
							String key = entry.getKey();
							// Example: a stream under key "file" takes its part file name from the
							// entry "fileFileName&"; if that entry is absent, the name is
							// "FileName".
							String fileName = (String) postParam.get(key + "FileName&");
							builder.addBinaryBody(key, (InputStream) entry.getValue(), ContentType.DEFAULT_BINARY,
									fileName != null ? fileName : "FileName");
						}
						// 处理非文件的参数
						else if (!entry.getKey().endsWith("FileName&")) {
							// Entries ending in FileName& are skipped because they only carry
							// names for stream parts; every other value must be a String or the
							// cast fails.
							builder.addTextBody(entry.getKey(), (String) entry.getValue(), ContentType.TEXT_PLAIN.withCharset("UTF-8"));
						}
					}
					HttpEntity multipart = builder.build();
					post.setEntity(multipart);
				}
			} else {
				// 请求体优先使用postBody，为空时将postParam转为JSON
				if (StringUtils.isEmpty(postBody)) {
					paramEntity = new StringEntity(JSON.toJSONString(postParam), ContentType.APPLICATION_JSON);
				} else {
					// The StringEntity constructor sends postBody as text/plain in UTF-8, whereas
					// the JSON branch above declares application/json.
					paramEntity = new StringEntity(postBody, "UTF-8");
				}
				post.setEntity(paramEntity);
			}
		} catch (Exception e) {
			logger.error("post set entity error,exp:", e);
			// Any failure while building the body, including a failed cast, surfaces as a
			// KDException with the fileservice error code.
			throw new KDException(e, BosErrorCode.fileserviceException, e);
		}
	}

}
