/*
 * Told when the service binding connects or is lost.
 */
package de.do1900.rest.service;

public interface ServiceStateInterface {
	public void onServiceConnected();

	public void onServiceDisconnected();
}
