/*
 * Builds a site from a JSON object, with optional coordinates and counts. Equality and hashing
 * both use the subdomain alone, so two sites with the same subdomain but different ids or names
 * count as one in sets and maps. A JSONException is printed and swallowed, and the remaining
 * fields stay at their defaults.
 */
package app.parking;

import org.json.JSONException;
import org.json.JSONObject;
import java.io.Serializable;

public class Site implements Serializable {
	
	private String siteName;
	private String subdomain;
	private int siteId;
	private double latitude;
	private double longitude;
	private int meterCount;
	private int virtualMeterCount;
	private int lotCount;

	public Site() {
		
	}
	
	public Site(JSONObject site) {
		try {
			this.siteId = site.getInt("id");
			this.siteName = site.getString("name");
			this.subdomain = site.getString("subdomain");
			// Longitude is read only when latitude is present. When latitude is null or missing,
			// both stay 0. A non-numeric string here throws NumberFormatException, which the catch
			// below does not handle.
			double tempLongitude = 0;
			if (!site.isNull("latitude")) {
				this.latitude = Double.parseDouble(site.getString("latitude"));
				tempLongitude = Double.parseDouble(site.getString("longitude"));
			}
			this.longitude = tempLongitude;
			// isNull is true for a missing key as well as a JSON null, so each count defaults to 0
			// in both cases.
			if (!site.isNull("meter_count"))
				this.meterCount = site.getInt("meter_count");
			if (!site.isNull("virtual_meter_count"))
				this.virtualMeterCount = site.getInt("virtual_meter_count");
			if (!site.isNull("lot_count"))
				this.lotCount = site.getInt("lot_count");
			
		} catch (JSONException e) {
			// If "subdomain" is missing, the subdomain stays null, and equals and hashCode on this
			// site then throw.
			e.printStackTrace();
		}
	}

	public double getLatitude() {
		return latitude;
	}



	public double getLongitude() {
		return longitude;
	}



	public int getLotCount() {
		return lotCount;
	}



	public int getMeterCount() {
		return meterCount;
	}



	public int getId() {
		return siteId;
	}

	
	@Override
	public boolean equals(Object o)
	{
		if (o == null)
			return false;
		
		if (!(o instanceof Site))
			return false;
		
		Site otherSite = (Site)o;
		// A null subdomain on this site throws here, while a null subdomain on the other site
		// simply compares unequal.
		return this.subdomain.equals(otherSite.subdomain);
	}

	public String getName() {
		return siteName;
	}



	public String getSubdomain() {
		return subdomain;
	}



	public int getVirtualMeterCount() {
		return virtualMeterCount;
	}

	/**
	 * The hash uses the subdomain alone, as equals does. A null subdomain throws.
	 */
	@Override
	public int hashCode() {
		
		return this.subdomain.hashCode();
	}



	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}



	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setId(int siteId) {
		this.siteId = siteId;
	}



	public void setName(String siteName) {
		this.siteName = siteName;
	}



	/**
	 * The hash depends on the subdomain, so changing it while the site sits in a HashSet or a
	 * HashMap key makes the site unfindable there.
	 */
	public void setSubdomain(String subdomain) {
		this.subdomain = subdomain;
	}



	@Override
	public String toString() {
		// This returns the name alone, which can be null if parsing stopped before it.
		return siteName;
	}
}
