/*
 * Stand-in for the Smaato ads SDK's AdDownloaderInterface: the ad source handed to ad listeners.
 */
package com.smaato.soma;

public interface AdDownloaderInterface {
}
