/*
 * Stand-in for the Facebook SDK 3 SessionState: the states the stand-in Session passes through.
 */
package com.facebook;

/**
 * Fewer states than the SDK, which also has OPENING and CLOSED_LOGIN_FAILED.
 */
public enum SessionState {
	CREATED, OPENED, OPENED_TOKEN_UPDATED, CLOSED;

	public boolean isClosed() {
		return this == CLOSED;
	}
}
