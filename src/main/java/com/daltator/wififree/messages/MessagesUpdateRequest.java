/*
 * Immutable pair of a stored update request's row id and the request string sent to the server.
 */
package com.daltator.wififree.messages;

public class MessagesUpdateRequest {
	public static final String REQUEST = "request";

	public MessagesUpdateRequest(long id, String request) {
		this.id = id;
		this.request = request;
	}

	public final long id;
	public final String request;
}
