/*
 * Stand-in for the obfuscated AdColony ads SDK's ad listener (com.jirbo.adcolony.am): a() when the
 * ad starts, b() when it has finished.
 */
package com.jirbo.adcolony;

public abstract class am {
	public abstract void a();

	public abstract void b();
}
