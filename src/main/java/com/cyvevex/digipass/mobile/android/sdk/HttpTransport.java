package com.cyvevex.digipass.mobile.android.sdk;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;
import com.cyvevex.dp4mobile.common.model.network.HttpResponse;

/**
 * Keeps the state of the last connect in fields, so each request must be followed by
 * close before the next one starts.
 */
public class HttpTransport
	extends AbstractNetworkManager
{
	public static void init()
	{
		instance = new HttpTransport();
	}

	private InputStream responseStream;
	private HttpURLConnection connection;

	@Override
	protected HttpResponse connect(MessageTemplate msg) throws IOException
	{
		connection = (HttpURLConnection) new URL(msg.getUrl()).openConnection();
		// Connecting and reading are each limited to 60 seconds.
		connection.setConnectTimeout(60000);
		connection.setReadTimeout(60000);
		connection.setRequestMethod(msg.getMethod());
		// Only POST sets content headers and may send a body.
		if ("POST".equals(msg.getMethod())) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", msg.isXml() ? "application/xml; charset=utf-8" : "application/x-www-form-urlencoded; charset=utf-8");
			connection.setRequestProperty("Accept", "*/*");
			String payload = msg.getBody();
			// A null body sends a POST with no payload.
			if (payload != null) {
				BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream());
				out.write(payload.getBytes("UTF-8"));
				out.flush();
				out.close();
			}
		}
		// An error status is answered with its code; its body, if any, is the error stream.
		int status = connection.getResponseCode();
		responseStream = new BufferedInputStream(status < 400 ? connection.getInputStream() : connection.getErrorStream());

		return new HttpResponse(status, responseStream);
	}

	@Override
	protected void close() throws CodedException
	{
		// Either field may still be null if connect failed early. A failed close throws before
		// disconnect runs.
		if (responseStream != null) {
			try {
				responseStream.close();
			} catch (IOException ioe) {
				throw new CodedException("Unable to finalize the HTTP request.", ioe);
			}
		}
		if (connection != null) {
			connection.disconnect();
		}
	}
}
