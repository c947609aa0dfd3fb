/*
 * Stand-in for the obfuscated AdColony ads SDK's availability listener (com.jirbo.adcolony.al).
 */
package com.jirbo.adcolony;

public abstract class al {
	public abstract void a(boolean available, String zoneId);
}
