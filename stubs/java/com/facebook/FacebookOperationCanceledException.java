/*
 * Stand-in for the Facebook SDK 3 FacebookOperationCanceledException (a cancelled login); the
 * stand-in Session never cancels, so nothing throws it.
 */
package com.facebook;

public class FacebookOperationCanceledException extends RuntimeException {
}
