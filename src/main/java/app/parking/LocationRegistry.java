/*
 * Keeps one process-wide static map from display name to RegistryLocation. loadLocations fills the
 * map from hardcoded tables chosen by an environment string, and listLocations and getLocation
 * read it. Until loadLocations runs, both read methods see an empty map. Each load clears and
 * refills the whole map, so objects returned earlier are no longer in the registry afterwards.
 * Keys match each entry's name exactly, so a lookup must use the full display name with the same
 * case.
 */
package app.parking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class LocationRegistry
{
	/**
	 * Shared by every caller in the process. A second put under an existing key replaces the
	 * earlier entry rather than adding one.
	 */
	static HashMap<String,RegistryLocation> locations = new HashMap<String,RegistryLocation>();
	
	/**
	 * The order follows HashMap iteration, not insertion or id order, so callers that need a
	 * stable order must sort the result. The list is new on each call, but its RegistryLocation objects
	 * are the shared registry entries.
	 */
	public static ArrayList<RegistryLocation> listLocations()
	{
		ArrayList<RegistryLocation> locationList = new ArrayList<RegistryLocation>();
		
		Set<String> keys = locations.keySet();
		// The array is taken from the same key set used as the loop bound, and nothing changes the
		// map in between, so the index stays within range.
		String[] keysArray = keys.toArray(new String[keys.size()]);
		
		for (int i = 0; i < keys.size(); ++i)
			locationList.add(locations.get(keysArray[i]));
		
		return locationList;
	}
	
	public static RegistryLocation getLocation(String location)
	{
		// Returns null for an unknown name or before any load. The match is case-sensitive, so
		// "tufts" does not find "Tufts".
		return locations.get(location);
	}
	
	public static void loadLocations(String environment)
	{
		// Clearing comes first, so an unrecognised environment leaves the registry empty instead
		// of keeping the previous one. For example, loading "PROD_USA" and then "DEV" makes
		// listLocations return an empty list. A null environment clears the map and then throws at
		// the comparison below.
		locations.clear();
		
		// The comparison ignores case, so "prod_usa" selects this branch too.
		if (environment.equalsIgnoreCase("PROD_USA"))
		{
			locations.put("Cedarhurst, NY", new RegistryLocation(4, "Cedarhurst, NY", "cedarhurst", 40.621221d, -73.724364d, "PROD_USA"));
			locations.put("Hartford, CT", new RegistryLocation(5, "Hartford, CT", "hartford", 41.761018d, -72.672548d, "PROD_USA"));
			locations.put("MPS Test", new RegistryLocation(2, "MPS Test", "mpstest", 44.951801d, -93.443899d, "PROD_USA"));
			locations.put("Palisades Park, NJ", new RegistryLocation(1, "Palisades Park, NJ", "palisadespark", 40.848666d, -73.997316d, "PROD_USA"));
			locations.put("Tufts", new RegistryLocation(3, "Tufts", "tufts", 42.408519d, -71.118299d, "PROD_USA"));
			locations.put("Worcester, MA", new RegistryLocation(10, "Worcester, MA", "worc", 42.262313d, -71.801375d, "PROD_USA"));
			locations.put("Bridgeport, CT", new RegistryLocation(8, "Bridgeport, CT", "bridgeport", 41.1865478d, -73.19517669999d, "PROD_USA"));	
			
			// These three entries are loaded with the others in this branch but carry "PROD_CAN"
			// as their environment. Callers can tell them apart only through getEnvironment.
			locations.put("155 Queens Quay, Toronto", new RegistryLocation(5, "155 Queens Quay, Toronto", "toronto", 43.644049d, -79.366942d, "PROD_CAN"));
			locations.put("VIA Rail Canada, Edmonton", new RegistryLocation(4, "VIA Rail Canada, Edmonton", "edmonton", 53.578892d, -113.529343d, "PROD_CAN"));
			locations.put("VIA Rail Canada, Vancouver", new RegistryLocation(3, "VIA Rail Canada, Vancouver", "via", 49.273757d, -123.098336d, "PROD_CAN"));
		}
		else if (environment.equalsIgnoreCase("STAGING_USA"))
		{
			// id, name, subdomain, lat, long, environment
			locations.put("Atlantic City, NJ", new RegistryLocation(2, "Atlantic City, NJ", "saleseast", 39.3809781d, -74.4315492d, "STAGING_USA"));
			locations.put("Excelsior, MN", new RegistryLocation(1, "Excelsior, MN", "mps", 44.9206109d, -93.5975415d, "STAGING_USA"));
			locations.put("Happyville", new RegistryLocation(8, "Happyville", "happyville", 44.9715136d, -93.4357199d, "STAGING_USA"));
			locations.put("Iowa", new RegistryLocation(9, "Iowa", "salescentral", 42.268024d, -93.923087d, "STAGING_USA"));
			locations.put("ISS", new RegistryLocation(5, "ISS", "iss", 44.9721553d, -93.4364008d, "STAGING_USA"));
			locations.put("Manufacturing", new RegistryLocation(4, "Manufacturing", "manufacturing", 44.971716d, -93.436485d, "STAGING_USA"));
			locations.put("Powderhorn Park", new RegistryLocation(7, "Powderhorn Park", "powderhorn", 40.848607d, -73.997421d, "STAGING_USA"));
			
			locations.put("Via Rail Canada Test", new RegistryLocation(3, "Via Rail Canada Test", "viatest", 49.273757d, -123.098336d, "STAGING_USA"));		
		}
		else if (environment.equalsIgnoreCase("QUALITY_USA"))
		{
			// The same subdomain can appear in more than one environment, such as "mps" here and
			// in staging. That is harmless because subdomains are not map keys.
			locations.put("Customer Service", new RegistryLocation(4, "Customer Service", "custsvc", 44.957939d, -93.4307587d, "QUALITY_USA"));
			locations.put("Fleet Operations Center", new RegistryLocation(9, "Fleet Operations Center", "foc", 44.9721283d, -93.436346d, "QUALITY_USA"));
			locations.put("ICBC", new RegistryLocation(8, "ICBC", "icbc", 49.273757d, -123.098336d, "QUALITY_USA"));
			locations.put("MPS", new RegistryLocation(1, "MPS", "mps", 44.9716283d, -93.435873d, "QUALITY_USA"));
			locations.put("Test", new RegistryLocation(3, "Test", "main", 44.979864d, -93.277382d, "QUALITY_USA"));
		}
	}
}
