package com.cyvevex.dp4mobile.common.model.network;

import java.io.InputStream;

/**
 * The answer of the server to one request: its HTTP status and the stream of its body.
 */
public class HttpResponse {
	
	private final int statusCode;
	
	private final InputStream inputStream;
	
	public HttpResponse(int statusCode, InputStream inputStream) {
		this.statusCode = statusCode;
		this.inputStream = inputStream;
	}
	
	public int getStatusCode() { return statusCode; }
	
	public InputStream getInputStream() { return inputStream; }
}
