package com.jalrelia.gaia.web.servlet;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the maker's framework class, written from its callers in gaiaxmpp: the answer
 * of a REST call, written back as JSON unless writeToResponse is false.
 */
public class Result {
	private boolean success = false;
	private String message;
	private final Map<String, Object> params = new LinkedHashMap<String, Object>();
	private transient boolean writeToResponse = true;

	public Result addParams(String name, Object value) {
		params.put(name, value);
		return this;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isWriteToResponse() {
		return writeToResponse;
	}

	public void setWriteToResponse(boolean writeToResponse) {
		this.writeToResponse = writeToResponse;
	}
}
