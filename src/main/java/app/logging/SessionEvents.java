/*
 * Holds a shared SLF4J marker that tags log events for finalizing a session.
 */
package app.logging;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class SessionEvents {
	
	public static final Marker finalizeSession = MarkerFactory.getMarker("FINALIZE_SESSION");

}
