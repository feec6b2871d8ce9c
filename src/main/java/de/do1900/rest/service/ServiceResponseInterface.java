/*
 * Callbacks for one request; each gets back the tag given when sending.
 */
package de.do1900.rest.service;

public interface ServiceResponseInterface {
	public void handleServiceResponse(Object tag,
			Object serviceResponse);

	public void handleServerTimeout(Object tag);

	public void handleServerError(Object tag);

	public void handleProgressChanged(Object tag, int progressStatus);
}
