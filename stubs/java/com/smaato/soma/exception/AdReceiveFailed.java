/*
 * Stand-in for the Smaato ads SDK's AdReceiveFailed exception.
 */
package com.smaato.soma.exception;

public class AdReceiveFailed extends Exception {
}
