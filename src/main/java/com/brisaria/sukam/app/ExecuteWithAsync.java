/*
 * Callback type for work handed to ServerUtilities.runAsync through goAsync.
 */
package com.brisaria.sukam.app;

public interface ExecuteWithAsync {
	public void goAsync(Object... args);
}
