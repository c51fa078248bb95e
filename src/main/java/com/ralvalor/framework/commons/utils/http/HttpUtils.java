/*
 * Builds one HTTP request step by step and sends it with a fresh default Apache client. get or
 * post picks the method; then come addHeader and one body source: addBytes, addJson, or newForm
 * followed by addParamter calls. execute turns any form into the body, attaches it, and returns
 * the status and the full response bytes. Each setter returns this, so calls chain. The body
 * fields are shared: a later addBytes or addJson replaces an earlier one, and a form that has been
 * started replaces both.
 */
package com.ralvalor.framework.commons.utils.http;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * @Title: HttpUtils
 * @Description: 构造并发送一个HTTP请求
 */
public class HttpUtils {

	private HttpRequestBase request;
	private HttpEntity entity;
	private MultipartEntityBuilder form;

	private HttpUtils(HttpRequestBase request) {
		this.request = request;
	}

	public static HttpUtils get(String url) {
		return new HttpUtils(new HttpGet(url));
	}

	public static HttpUtils post(String url) {
		return new HttpUtils(new HttpPost(url));
	}

	public HttpUtils addHeader(String name, String value) {
		request.addHeader(name, value);
		return this;
	}

	public HttpUtils addBytes(byte[] bytes) {
		entity = new ByteArrayEntity(bytes);
		return this;
	}

	public HttpUtils addJson(Object json) {
		entity = new StringEntity(JSON.toJSONString(json),
				ContentType.APPLICATION_JSON);
		return this;
	}

	/**
	 * Calling this again starts an empty form and drops the parts already added.
	 */
	public HttpUtils newForm() {
		// RFC 6532 writes the part headers, and so the filename, in UTF-8.
		form = MultipartEntityBuilder.create().setMode(
				HttpMultipartMode.RFC6532);
		return this;
	}

	/**
	 * newForm must come first, since form stays null until it is called; the same holds for the
	 * text overload.
	 */
	public HttpUtils addParamter(String name, byte[] bytes,
			ContentType contentType, String filename) {
		form.addBinaryBody(name, bytes, contentType, filename);
		return this;
	}

	public HttpUtils addParamter(String name, String value) {
		form.addTextBody(name, value);
		return this;
	}

	/**
	 * Sends the request and returns any status as it came. An I/O failure is thrown as
	 * UncheckedIOException.
	 */
	public ResponseWrap execute() {
		if (form != null) {
			entity = form.build();
		}
		// Only a post can carry a body: HttpPost encloses an entity, but HttpGet does not pass
		// this cast.
		if (entity != null) {
			// A body with its own type, such as a form with its boundary, replaces a bare
			// Content-Type header.
			if (entity.getContentType() != null) {
				request.removeHeaders(HTTP.CONTENT_TYPE);
			}
			((HttpEntityEnclosingRequestBase) request).setEntity(entity);
		}
		// The client and the response are both closed once the body has been read, so each execute
		// opens and closes its own connections.
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(request)) {
			return new ResponseWrap(response.getStatusLine().getStatusCode(),
					EntityUtils.toByteArray(response.getEntity()));
		} catch (IOException e) {
			// Wrapping lets callers skip declaring IOException; the original stays as the cause.
			throw new UncheckedIOException(e);
		}
	}
}
