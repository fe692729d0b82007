/*
 * Holds one registry entry's name, subdomain, coordinates and environment tag, all set by the
 * constructor and read through getters. The no-argument constructor leaves every field null,
 * including the boxed coordinates.
 */
package app.parking;

public class RegistryLocation
{
	String name, subdomain;
	Double latitude, longitude;
	String environment;
	
	public RegistryLocation()
	{
		
	}
	
	public RegistryLocation(int id, String name, String subdomain, Double latitude, Double longitude, String environment)
	{
		this.name = name;
		this.subdomain = subdomain;
		this.latitude = latitude;
		this.longitude = longitude;
		this.environment = environment;
	}

	public String getEnvironment() {
		return environment;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public String getName() {
		return name;
	}

	public String getSubdomain() {
		return subdomain;
	}
}
