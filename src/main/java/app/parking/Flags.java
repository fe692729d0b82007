/*
 * Holds a single mutable static Boolean switch that starts as true.
 */
package app.parking;

public class Flags {
    public static Boolean conciergeFeatureEnabled=true;
}
