/*
 * Builds fifteen boolean flags from a JSON response: five message groups, each with app, text and
 * email channels, and exposes each flag through a getter. Every flag starts false. A flag changes
 * only when its group object is present and that channel holds a value other than "null". Parsing
 * runs group by group, and the first JSONException is printed and swallowed. Flags from groups
 * handled before the failure keep their parsed values, and the rest stay false. The constructor
 * therefore always yields an object, even from an empty or malformed response.
 */
package app.parking;

import org.json.JSONException;
import org.json.JSONObject;
import java.io.Serializable;

public class NotificationSettings implements Serializable
{
	private boolean notificationApp, notificationText, notificationEmail;
	private boolean warningApp, warningText, warningEmail;
	private boolean infoApp, infoText, infoEmail;
	private boolean initialPurchaseApp, initialPurchaseText, initialPurchaseEmail;
	private boolean subsequentPurchaseApp, subsequentPurchaseText, subsequentPurchaseEmail;
	
	public NotificationSettings(JSONObject response)
	{
		// Every flag is set false before parsing, so any group or channel missing from the
		// response reads as false.
		this.notificationApp = false;
		this.notificationText = false;
		this.notificationEmail = false;
		this.warningApp = false;
		this.warningText = false;
		this.warningEmail = false;
		this.infoApp = false;
		this.infoText = false;
		this.infoEmail = false;
		this.initialPurchaseApp = false;
		this.initialPurchaseText = false;
		this.initialPurchaseEmail = false;
		this.subsequentPurchaseApp = false;
		this.subsequentPurchaseText = false;
		this.subsequentPurchaseEmail = false;
		try 
		{
			// A group key that is present but holds a non-object makes getJSONObject throw, which
			// ends parsing at that group.
			if (response.has("notification"))
			{
				JSONObject notification = response.getJSONObject("notification");
				
				// Each value is first read as a string and compared with "null" so that a null
				// entry is skipped and the flag stays false. Only other values reach getBoolean.
				// The comparison ignores case.
				if (notification.has("app") && !notification.getString("app").equalsIgnoreCase("null"))
					this.notificationApp = notification.getBoolean("app");
				if (notification.has("text") && !notification.getString("text").equalsIgnoreCase("null"))
					this.notificationText = notification.getBoolean("text");	
				if (notification.has("email") && !notification.getString("email").equalsIgnoreCase("null"))
					this.notificationEmail = notification.getBoolean("email");					
			}
			if (response.has("warning"))
			{
				JSONObject warning = response.getJSONObject("warning");
				
				if (warning.has("app") && !warning.getString("app").equalsIgnoreCase("null")) // weirdness due to null JSON notification objects
					this.warningApp = warning.getBoolean("app");
				if (warning.has("text") && !warning.getString("text").equalsIgnoreCase("null"))
					this.warningText = warning.getBoolean("text");	
				if (warning.has("email") && !warning.getString("email").equalsIgnoreCase("null"))
					this.warningEmail = warning.getBoolean("email");					
			}
			// The groups are read in a fixed order: notification, warning, info, initial_purchase,
			// subsequent_purchase. That order decides which flags survive a failure partway
			// through.
			if (response.has("info"))
			{
				JSONObject info = response.getJSONObject("info");
				
				if (info.has("app") && !info.getString("app").equalsIgnoreCase("null"))
					this.infoApp = info.getBoolean("app");
				if (info.has("text") && !info.getString("text").equalsIgnoreCase("null"))
					this.infoText = info.getBoolean("text");	
				if (info.has("email") && !info.getString("email").equalsIgnoreCase("null"))
					this.infoEmail = info.getBoolean("email");					
			}
			// The JSON keys use underscores, while the getters use camel case, such as
			// isInitialPurchaseApp.
			if (response.has("initial_purchase"))
			{
				JSONObject initialPurchase = response.getJSONObject("initial_purchase");
				
				if (initialPurchase.has("app") && !initialPurchase.getString("app").equalsIgnoreCase("null"))
					this.initialPurchaseApp = initialPurchase.getBoolean("app");
				if (initialPurchase.has("text") && !initialPurchase.getString("text").equalsIgnoreCase("null"))
					this.initialPurchaseText = initialPurchase.getBoolean("text");	
				if (initialPurchase.has("email") && !initialPurchase.getString("email").equalsIgnoreCase("null"))
					this.initialPurchaseEmail = initialPurchase.getBoolean("email");					
			}			
			if (response.has("subsequent_purchase"))
			{
				JSONObject subsequentPurchase = response.getJSONObject("subsequent_purchase");
				
				if (subsequentPurchase.has("app") && !subsequentPurchase.getString("app").equalsIgnoreCase("null"))
					this.subsequentPurchaseApp = subsequentPurchase.getBoolean("app");
				if (subsequentPurchase.has("text") && !subsequentPurchase.getString("text").equalsIgnoreCase("null"))
					this.subsequentPurchaseText = subsequentPurchase.getBoolean("text");	
				if (subsequentPurchase.has("email") && !subsequentPurchase.getString("email").equalsIgnoreCase("null"))
					this.subsequentPurchaseEmail = subsequentPurchase.getBoolean("email");					
			}		
		} 
		catch (JSONException e) 
		{
			// For example, if "warning" holds a string instead of an object, the notification
			// flags keep their parsed values. The warning, info and both purchase groups all stay
			// false.
			e.printStackTrace();
		}	
	}
	
	/**
	 * Each getter returns the parsed value, or false when the group or channel was absent, null,
	 * or not reached because parsing stopped.
	 */
	public boolean isInfoApp() {
		return infoApp;
	}

	public boolean isInfoEmail() {
		return infoEmail;
	}

	public boolean isInfoText() {
		return infoText;
	}

	public boolean isInitialPurchaseApp() {
		return initialPurchaseApp;
	}

	public boolean isInitialPurchaseEmail() {
		return initialPurchaseEmail;
	}

	public boolean isInitialPurchaseText() {
		return initialPurchaseText;
	}

	public boolean isNotificationApp() {
		return notificationApp;
	}

	public boolean isNotificationEmail() {
		return notificationEmail;
	}

	public boolean isNotificationText() {
		return notificationText;
	}

	public boolean isSubsequentPurchaseApp() {
		return subsequentPurchaseApp;
	}

	public boolean isSubsequentPurchaseEmail() {
		return subsequentPurchaseEmail;
	}

	public boolean isSubsequentPurchaseText() {
		return subsequentPurchaseText;
	}

	public boolean isWarningApp() {
		return warningApp;
	}

	public boolean isWarningEmail() {
		return warningEmail;
	}

	public boolean isWarningText() {
		return warningText;
	}
}
