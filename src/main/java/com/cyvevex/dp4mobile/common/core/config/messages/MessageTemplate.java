package com.cyvevex.dp4mobile.common.core.config.messages;

/**
 * A request to the server as the profile describes it: the URL, an optional body and whether the
 * body is XML (else a form). Both the URL and the body may hold %_..._% placeholders, which the
 * tasks and the network manager fill in a copy of the template before it is sent.
 */
public class MessageTemplate {
	
	private String url;
	
	private String body;
	
	private String method;
	
	private boolean xml;
	
	public MessageTemplate() {
	}
	
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	
	public String getBody() { return body; }
	public void setBody(String body) { this.body = body; }
	
	public boolean isXml() { return xml; }
	public void setXml(boolean xml) { this.xml = xml; }
	
	/**
	 * The method the profile names; without one, a template with a body is posted and one without
	 * is fetched.
	 */
	public String getMethod() {
		if (method != null) {
			return method;
		}
		return body == null ? "GET" : "POST";
	}
	
	public void setMethod(String method) { this.method = method; }
	
	/**
	 * The URL and the body together, for looking up a placeholder in either.
	 */
	public String getContent() {
		return body == null ? url : url + body;
	}
	
	/**
	 * A copy to fill in, so that the template of the profile keeps its placeholders.
	 */
	public MessageTemplate copy() {
		MessageTemplate copy = new MessageTemplate();
		copy.url = url;
		copy.body = body;
		copy.method = method;
		copy.xml = xml;
		return copy;
	}
}
