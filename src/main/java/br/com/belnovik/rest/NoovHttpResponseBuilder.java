/*
 * Builds a NoovHttpResponse step by step and hands back that same object from build(). The
 * constructor creates the response with an empty HashMap, so withHeader works at once. Each
 * with-method writes straight into that one response. Because of this, calling the builder after
 * build() still changes the response that was returned.
 */
package br.com.belnovik.rest;

import java.util.HashMap;
import java.util.Map;

/**
 * @see NoovHttpResponse
 */
public final class NoovHttpResponseBuilder {

	private NoovHttpResponse noovHttpResponse;

	public NoovHttpResponseBuilder() {
		this.noovHttpResponse = new NoovHttpResponse();
		this.noovHttpResponse.setHeaders(new HashMap<>());
	}

	public NoovHttpResponseBuilder withContent(final String content) {
		this.noovHttpResponse.setContent(content);
		return this;
	}

	public NoovHttpResponseBuilder withStatus(final Integer status) {
		this.noovHttpResponse.setStatus(status);
		return this;
	}

	public NoovHttpResponseBuilder withStatus(
			final NoovHttpResponseCodes noovHttpResponseCodes) {
		return this.withStatus(noovHttpResponseCodes.getCod());
	}

	public NoovHttpResponseBuilder withStatusText(final String statusText) {
		this.noovHttpResponse.setStatusText(statusText);
		return this;
	}

	public NoovHttpResponseBuilder withHeader(final String key,
			final String value) {
		this.noovHttpResponse.getHeaders().put(key, value);
		return this;
	}

	/**
	 * This swaps in the caller's map for the whole header map, so headers added before are lost.
	 * Later withHeader calls then put entries into the caller's own map.
	 */
	public NoovHttpResponseBuilder withHeaders(final Map<String, String> headers) {
		this.noovHttpResponse.setHeaders(headers);
		return this;
	}

	public NoovHttpResponse build() {
		return this.noovHttpResponse;
	}

}
