package app.logging;

import java.io.Serializable;

/**
 * Defines the set of levels recognized by the system, that is
 * <code>OFF</code>, <code>ERROR</code>, <code>WARN</code>, <code>INFO</code>,
 * <code>DEBUG</code>, <code>TRACE</code> and <code>ALL</code>.
 * */

public final class LogLevel implements Serializable {

	/**
	 * Fixed so that previously serialized levels still deserialize. Changing it makes them fail
	 * with InvalidClassException.
	 */
	private static final long serialVersionUID = -814092767334282137L;

	/**
	 * The <code>OFF</code> has the highest possible rank and is intented to 
	 * turn off logging
	 */
	
	public final static LogLevel offLevel = new LogLevel(Integer.MAX_VALUE, "OFF");
	
	/**
	 * The <code>ERROR</code> level designates error events that might still 
	 * allow the application to continue running
	 */
	
	public final static LogLevel errorLevel = new LogLevel(40000, "ERROR");
	
	/**
	 * The <code>WARN</code> level designates potentially harmful situations
	 */
	
	public final static LogLevel warnLevel = new LogLevel(30000, "WARN");
	
	/**
	 * The <code>INFO</code> level designates informational messages that highlight
	 * the progress of the application at coarse-grained level
	 */
	
	public final static LogLevel infoLevel = new LogLevel(20000, "INFO");
	/**
	 * The <code>DEBUG</code> level designates informational that can be useful
	 *  for debugging an application
	 */

	public final static LogLevel debugLevel = new LogLevel(10000, "DEBUG");
	
	/**
	 * The <code>TRACE</code> level designates finer-grained informational events
	 *  than the<code>DEBUG</code> 
	 */

	public final static LogLevel traceLevel = new LogLevel(5000, "TRACE");
	
	/**
	 * The <code>ALL</code> level has the lowest possible rank and is intented to 
	 * turn on all logging
	 */
	
	public final static LogLevel allLevel = new LogLevel(Integer.MIN_VALUE, "ALL");
	
	/**
	 * Levels order by this value, and higher means more severe: ERROR at 40000 outranks WARN at
	 * 30000. OFF and ALL sit at the int extremes so every other level falls between them.
	 */
	public final int value;
	public final String label;
	
	/**
	 * Instantiate a level with an integer value and a name.
	 *
	 * @param value Integer value for the level.
	 * @param label Human readable label
	 */
	
	private LogLevel(int value, String label) {
		this.value = value;
		this.label = label;
	}
	
	/**
	 * Returns the predefined level matching the given integer value.
	 * If the value is not one of the predefined levels
	 * OFF, ERROR, WARN, INFO, DEBUG, TRACE or ALL, DEBUG is returned.
	 *
	 * @param value Integer value for the level. 
	 */
	
	public static LogLevel toLevel(int value) {
		return toLevel(value, debugLevel);
	}
	
	/**
	 * Only exact values match. For example, 15000 is neither DEBUG nor INFO, so it yields the
	 * default.
	 */
	public static LogLevel toLevel(int value, LogLevel defaultLevel) {
		switch (value) {
		case Integer.MIN_VALUE: return allLevel;
		case 5000: return traceLevel;
		case 10000: return debugLevel;
		case 20000: return infoLevel;
		case 30000: return warnLevel;
		case 40000: return errorLevel;
		case Integer.MAX_VALUE: return offLevel;
		default: return defaultLevel;
		}
	}
	
	/**
	 * Returns the level matching the given name, or DEBUG if there is none.
	 * 
	 * @param sArg the string name for the LogLevel
	 */
	public static LogLevel toLevel(String sArg) {
		return toLevel(sArg, debugLevel);
	}
	
	/**
	 * Returns the level matching the given name. The second parameter is
	 * returned when the name is null or does not match a predefined level.
	 * 
	 * @param sArg the string name for the LogLevel
	 */
	public static LogLevel toLevel(String sArg, LogLevel defaultLevel) {
		if(sArg == null)
			return defaultLevel;
		// Matching ignores case but not whitespace, so "warn" gives WARN while " WARN" gives the
		// default.
		if(sArg.equalsIgnoreCase("ALL")) return allLevel;
		if(sArg.equalsIgnoreCase("TRACE")) return traceLevel;
		if(sArg.equalsIgnoreCase("DEBUG")) return debugLevel;
		if(sArg.equalsIgnoreCase("INFO")) return infoLevel;
		if(sArg.equalsIgnoreCase("WARN")) return warnLevel;
		if(sArg.equalsIgnoreCase("ERROR")) return errorLevel;
		if(sArg.equalsIgnoreCase("OFF")) return offLevel;
		return defaultLevel;
	}
	
	/**
	 * Resolves deserialized instances to the predefined level constants
	 */
	
	private Object readResolve() {
		// Swaps a deserialized copy for the matching constant so identity comparisons keep
		// working. An unknown value becomes DEBUG.
		return toLevel(value);
	}
	
	/**
	 * Override the toString method
	 */
	
	public String toString() {
		// Returns the label, so toLevel(level.toString()) gives back the same constant.
		return label;
	}
	
	
}
