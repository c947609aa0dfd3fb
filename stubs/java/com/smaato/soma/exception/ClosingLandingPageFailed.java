/*
 * Stand-in for the Smaato ads SDK's ClosingLandingPageFailed exception.
 */
package com.smaato.soma.exception;

public class ClosingLandingPageFailed extends Exception {
}
