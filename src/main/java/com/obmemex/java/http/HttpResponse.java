package com.obmemex.java.http;

public class HttpResponse {
	private final int responseCode;
	private final String content;

	public HttpResponse(int responseCode, String content) {
		this.responseCode = responseCode;
		this.content = content;
	}

	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * The body of the answer, or null when there was none.
	 */
	public String getContent() {
		return content;
	}
}
