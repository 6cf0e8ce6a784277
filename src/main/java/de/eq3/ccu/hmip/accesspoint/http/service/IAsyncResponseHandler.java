package de.eq3.ccu.hmip.accesspoint.http.service;

/**
 * Einfache Schnittstelle zur Behandelung von asynchronen Anfragen.
 * Die Schnittstelle kann verwendet werden, um auf ein asynchron erfolgtes Daten-Request zu antworten.
 *
 */
public interface IAsyncResponseHandler
{
	/**
	 * aData is untyped, so the handler must know which type the request delivers.
	 */
	void response(final Object aData);
}
