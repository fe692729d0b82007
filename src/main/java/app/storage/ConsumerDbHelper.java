/*
 * Stores the app's parking data in one local SQLite database and rebuilds the model objects from
 * it. Insert methods copy getter values into ContentValues rows, and the get methods read the same
 * columns back by column name through setters, so each write and its read must stay paired column
 * for column. List fields, a location's spots and a group's rate blocks, are held as
 * Java-serialized byte arrays. One helper is shared through getInstance, and many methods close
 * the database when done; SQLiteOpenHelper reopens it on the next getReadableDatabase or
 * getWritableDatabase call. onCreate defines the twelve tables, onUpgrade drops and rebuilds them,
 * and insertPendingLog keeps its ring position in shared preferences.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.parking.ConciergeVehicle;
import app.parking.MeterGroup;
import app.parking.MeterSpot;
import app.parking.ParkingFacility;
import app.parking.ParkingLocation;
import app.parking.ParkingSession;
import app.parking.ParkingRate3;
import app.parking.Site;
import app.parking.StateProvince;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * SQLiteOpenHelper subclass that owns the schema and every read and write of it. The unchecked
 * suppression covers the casts of readObject results to typed ArrayLists, which the compiler
 * cannot check.
 */
@SuppressWarnings("unchecked")
public class ConsumerDbHelper extends SQLiteOpenHelper {

	/**
	 * File name SQLiteOpenHelper opens, or creates on first use, in the app's database directory.
	 * It is used exactly as given, with no extension added.
	 */
	private static final String DATABASE_NAME = "mps_consumer_data";
	/**
	 * Schema version compared with the one stored in the file. Raising it makes SQLiteOpenHelper
	 * call onUpgrade on the next open, which drops every table, purchased spots included, and
	 * recreates them empty.
	 */
	private static final int DATABASE_VERSION = 15;
	/**
	 * Context used to build ParkingFacility and MeterGroup objects and to reach shared preferences
	 * in insertPendingLog. When the helper comes from getInstance this is the application context.
	 */
	private Context mContext;

	/**
	 * Shared helper, created on the first getInstance call and then reused for the life of the
	 * process.
	 */
	private static ConsumerDbHelper instance = null;

	private ConsumerDbHelper(Context context) {
		// A null cursor factory gives the default cursors. The database file is not opened here;
		// that waits for the first getReadableDatabase or getWritableDatabase call.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	/**
	 * Turns a list into bytes with Java serialization so it can go into one column. A null
	 * argument is written as a serialized null reference, which reads back as null.
	 */
	private byte[] serialize(Object obj) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out;
		try {
			out = new ObjectOutputStream(bytes);
			out.writeObject(obj);
			out.flush();
			out.close();
		} catch (IOException e) {
			// On an IOException the trace is printed and the method still returns whatever the
			// buffer holds, which may be a partial stream or no bytes at all.
			e.printStackTrace();
		}
		return bytes.toByteArray();
	}

	/**
	 * The first call fixes the helper to the application context, so the cached instance does not
	 * keep the caller's own context, such as an Activity, alive. Later calls ignore their argument
	 * and return the same object.
	 */
	public static ConsumerDbHelper getInstance(Context context) {
		if (instance == null) {
			instance = new ConsumerDbHelper(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Reads back a rate block list written by serialize. Every failure, caught by its own branch
	 * or by the Throwable branch, ends in a null return, so a caller gets either the list or null.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<ParkingRate3> deserializeRateBlocks(byte[] bytes) {
		ObjectInputStream is = null;
		try {
			is = new ObjectInputStream(new ByteArrayInputStream(bytes));
			// The cast only checks that the object is an ArrayList; element types are checked when
			// elements are first used as ParkingRate3.
			return (ArrayList<ParkingRate3>) is.readObject();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			// any other failure, such as a missing blob, yields null
		} finally {
			// The stream is null when the ObjectInputStream constructor itself failed, so there is
			// nothing to close in that case.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Reads back a spot list written by serialize. Only ClassNotFoundException and IOException are
	 * caught here and turned into a null return; any other exception goes on to the caller,
	 * getMeters.
	 */
	private ArrayList<MeterSpot> deserializeSpotDetails(byte[] bytes) {
		ObjectInputStream is = null;
		try {
			is = new ObjectInputStream(new ByteArrayInputStream(bytes));
			return (ArrayList<MeterSpot>) is.readObject();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/*
	 * @methodName:insert
	 * 
	 * @comment: insert the meter information into purchased kiosk table
	 * @param Argument
	 * : Parking Location
	 * 
	 * @return type : void
	 */
	public void insertMeter(ParkingLocation location) {
		// Adds one purchased_kiosk row. meter_id is that table's primary key, so a second insert
		// for the same id fails; SQLiteDatabase.insert then returns -1 and logs the error instead
		// of throwing, and the return value is ignored. isMeterPurchased tests for an existing
		// row.
		SQLiteDatabase database = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("meter_id", location.getId2());
			values.put("meter_name",
					location.getFriendlyName());
			values.put("lot_name",
					location.getKioskLabel());
			values.put("latitude",
					location.getLatitude());
			values.put("longitude",
					location.getLongitude());
			values.put("address",
					location.getAddress());
			values.put("friendly_type",
					location.getFriendlyType());
			values.put("installation_status",
					location.getInstallationStatus());
			values.put("lot_id",
					location.getMeterGroupId());
			values.put("total_spots",
					location.getSpotCapacity());
			values.put("spots_available",
					location.getSpotsAvailable());
			// is_gated is filled from getRentable and can_purchase_more from getActive;
			// getKioskTest reads the kiosk_test copy of is_gated back through setRentable.
			values.put("is_gated",
					location.getRentable());
			values.put("can_purchase_more",
					location.getActive());
			// The serialized spots go into a TEXT column. SQLite keeps a blob value as a blob even
			// under TEXT affinity, so getBlob returns the same bytes.
			values.put("spot_details",
					serialize(location.getSpots()));
			values.put("sub_domain",
					location.getMunicipalitySubdomain());
			values.put("meter_group_name",
					location.getMeterGroupName());
			database.insert("purchased_kiosk", null,
					values);
		} finally {
			// Closing in finally releases the handle even when building the values throws; a later
			// call reopens the database through the helper.
			database.close();
		}
	}

	/**
	 * Adds one purchased_spot row. spot_parking_session_id is that table's primary key, so a
	 * second spot for the same session is rejected with insert returning -1, and the first row
	 * stays as it was.
	 */
	public void insertPurchasedSpot(MeterSpot spot) {
		SQLiteDatabase database = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("spot_seq",
					spot.getSeq());
			values.put("spot_name",
					spot.getName());
			values.put("spot_legacy_id",
					spot.getLegacySpotId());
			values.put("spot_available",
					spot.getAvailable());
			values.put("spot_latitude",
					spot.getLatitude());
			values.put("spot_longitude",
					spot.getLongitude());
			values.put("spot_unique_id",
					spot.getUniqueId());
			values.put("spot_payment_number",
					spot.getPaymentNumber());
			values.put("spot_licence_plate",
					spot.getLicencePlate());
			values.put("spot_parking_session_id",
					spot.getParkingSessionId());
			values.put("spot_is_notification_set",
					spot.getNotificationSet());
			values.put("spot_time_purchased",
					spot.getTimePurchased());
			values.put(
					"spot_est_time_remaining",
					spot.getReserved());
			values.put("spot_max_allowed_time",
					spot.getSessionType());
			values.put("meter_group_id",
					spot.getMeterGroupId());
			values.put("meter_id",
					spot.getMeterId());
			values.put("spot_rate_start_time",
					spot.getRateCode());
			values.put("is_spot_in_free",
					spot.getMaintenanceModeText());
			values.put("first_purchase_time_stamp",
					spot.getMeterCode());
			values.put("sub_domain",
					spot.getSubDomain());
			values.put("address",
					spot.getAddress());
			values.put("spot_device_type",
					spot.getDeviceType());
			// Several columns are filled from getters of other names, such as
			// spot_max_allowed_minutes from getBayNumber and spot_purchase_uom from getGisPath.
			// getPurchasedSpotBySession and updatePurchasedSpot use the same pairings, so a
			// pairing changed here must be changed in both.
			values.put("spot_max_allowed_minutes",
					spot.getBayNumber());
			values.put("spot_max_allowed_hours",
					spot.getLevelNumber());
			values.put("spot_max_allowed_days",
					spot.getSpotNumber());
			values.put("spot_max_allowed_weeks",
					spot.getLotNumber());
			values.put("spot_max_allowed_months",
					spot.getZoneNumber());
			values.put("spot_max_allowed_years",
					spot.getSectorNumber());
			values.put("spot_purchase_uom",
					spot.getGisPath());
			values.put("spot_rate_purchased",
					spot.getStallNumber());
			values.put("lot_name",
					spot.getComments());
			values.put("spot_sl_calculated_time_remaining",
					spot.getMaxStay());
			values.put("name",
					spot.getMunicipalityName());
			values.put("spot_id",
					spot.getSpotId());
			database.insert("purchased_spot", null, values);
		} finally {
			database.close();
		}
	}

	/**
	 * Writes each state or province into states, keyed by prov_id.
	 */
	public void insertStates(ArrayList<StateProvince> states) {
		SQLiteDatabase database = this.getWritableDatabase();
		try {
			for (Iterator iterator = states.iterator(); iterator.hasNext();) {
				StateProvince state = (StateProvince) iterator.next();
				// Entries whose id is -1 never reach the table. For example, a list of ids 5, -1
				// and 7 stores two rows.
				if (state.getId() != -1) {
					ContentValues values = new ContentValues();
					values.put("prov_id", state.getId());
					values.put("state", state.getName());
					Log.d("DatabaseHelper", "state added to DB: "
							+ state.getName());
					// prov_id is the primary key, so a state already in the table fails to insert
					// and the old row is kept; deleteStates is not shown, but clearAll empties the
					// table first.
					database.insert("states", null,
							values);
				}
			}
		} finally {
			database.close();
		}
	}

	/**
	 * Returns true when purchased_spot holds a row for the session. The session id is that table's
	 * primary key, so at most one row can match.
	 */
	public boolean isParkingSessionPurchased(int id) {
		boolean ret = false;
		SQLiteDatabase db = getReadableDatabase();
		// The int id is appended as digits, so the where clause compares against a plain number.
		Cursor cursor = db.rawQuery("Select * from purchased_spot"
				+ " where spot_parking_session_id="
				+ id, null);
		if (cursor.moveToFirst()) {
			Log.i("DBHELPHER", "Parking session already in table");
			ret = true;
		}
		return ret;
	}

	/**
	 * Same test as isParkingSessionPurchased, made against purchased_kiosk by its primary key
	 * meter_id.
	 */
	public boolean isMeterPurchased(int meterId) {
		boolean ret = false;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("Select * from purchased_kiosk"
				+ " where meter_id=" + meterId, null);
		if (cursor.moveToFirst()) {
			Log.i("DBHELPHER", "Parking session already in table");
			ret = true;
		}
		return ret;
	}

	/**
	 * Deletes the rows of the cached tables; purchased spots are kept
	 */
	public void clearAll() {
		// Each delete with a null where clause removes every row while leaving the table and its
		// schema in place.
		SQLiteDatabase db = getReadableDatabase();
		db.delete("municipality", null, null);
		db.execSQL("delete from meter_group");
		db.delete("meter", null, null);
		db.delete("kiosk_test", null, null);
		db.delete("licence_plate", null, null);
		db.delete("states", null, null);
		deletePendingTransactions();
		db.delete("pending_transactions", null, null);
		db.delete("parking_sessions", null, null);
		db.delete("lots", null, null);
		db.delete("purchased_kiosk", null, null);
		db.delete("pending_log_requests", null, null);
	}

	/**
	 * Deletes all pending log requests from the database
	 */
	public void deletePendingLogRequests() {
		SQLiteDatabase db = getReadableDatabase();
		db.execSQL("delete from pending_log_requests");
	}

	public void deleteKioskTests() {
		SQLiteDatabase db = getReadableDatabase();
		db.execSQL("delete from kiosk_test");
	}

	public void deleteLicencePlates() {
		SQLiteDatabase db = getReadableDatabase();
		db.execSQL("delete from licence_plate");

	}

	public void deleteLots() {
		SQLiteDatabase db = getReadableDatabase();
		db.execSQL("delete from lots");

	}

	public void deletePendingTransactions() {
		SQLiteDatabase db = getReadableDatabase();
		db.execSQL("delete from pending_transactions");
	}

	/**
	 * Empties purchased_spot, the table clearAll leaves alone.
	 */
	public void deletePurchasedSpots() {
		SQLiteDatabase db = getReadableDatabase();
		db.execSQL("delete from purchased_spot");

	}

	/**
	 * Removes one pending_transactions row; the id is bound through the ? argument. It returns the
	 * number of rows deleted, which is 0 when no row matches and at most 1, as id is the primary
	 * key.
	 */
	public long deletePendingParkingSession(String id) {
		Log.d("DatabaseHelper", "deletePendingParkingSession() for id " + id);
		SQLiteDatabase db = getReadableDatabase();
		String whereClause = "id= ?";
		String[] whereArguments = new String[] { id };
		long rowsAffected = db.delete(
				"pending_transactions", whereClause,
				whereArguments);
		if (rowsAffected > 0) {
			Log.d("DatabaseHelper", "Succesfully deleted pending transaction");
		}
		return rowsAffected;
	}

	/**
	 * The session id is bound as text. Because the column has INTEGER affinity, SQLite converts
	 * the text before comparing, so "42" matches a stored 42.
	 */
	public long deletePurchasedSpot(int parkingSessionId) {
		Log.d("DatabaseHelper", "deletePurchasedSpot() for id "
				+ parkingSessionId);
		SQLiteDatabase db = getReadableDatabase();
		String whereClause = "spot_parking_session_id"
				+ "= ?";
		String[] whereArguments = new String[] { Integer
				.toString(parkingSessionId) };
		long rowsAffected = db.delete("purchased_spot",
				whereClause, whereArguments);
		if (rowsAffected > 0) {
			Log.d("DatabaseHelper", "Successfully deleted purchased spots");
		}
		return rowsAffected;
	}

	/**
	 * Builds one ConciergeVehicle per licence_plate row. An empty table gives an empty list,
	 * because moveToFirst returns false. column_id is not read back, and with no ORDER BY the
	 * order is whatever SQLite returns.
	 */
	public ArrayList<ConciergeVehicle> getLicencePlates() {
		ArrayList<ConciergeVehicle> plates = new ArrayList<ConciergeVehicle>();
		String selectQuery = "SELECT  * FROM licence_plate";
		Log.d("DatabaseHelper", selectQuery);
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		try {
			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					ConciergeVehicle plate = new ConciergeVehicle();
					plate.setStateProvId(cursor.getInt(cursor
							.getColumnIndex("state_prov_id")));
					plate.setPlateNumber(cursor.getString(cursor
							.getColumnIndex("plate_number")));
					plate.setConciergeRegisteredAt(cursor.getString(cursor
							.getColumnIndex("concierge_enrolled_at")));
					plate.setConciergeState(cursor.getString(cursor
							.getColumnIndex("concierge_state")));
					plates.add(plate);
				} while (cursor.moveToNext());
			}
		} finally {
			// The cursor is closed before the database, which also runs when a row fails to
			// convert.
			cursor.close();
			db.close();
		}
		return plates;
	}

	/**
	 * Builds one ParkingFacility per lots row, passing the helper's context to each.
	 * send_sms_notification is stored by insertLots but not read back here.
	 */
	public ArrayList<ParkingFacility> getLots() {
		ArrayList<ParkingFacility> lots = new ArrayList<ParkingFacility>();
		String selectQuery = "SELECT  * FROM lots";
		Log.d("DatabaseHelper", selectQuery);
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				ParkingFacility facility = new ParkingFacility(
						this.mContext);
				facility.setFacilityId(cursor.getInt(cursor
						.getColumnIndex("meter_group_id")));
				facility.setName(cursor.getString(cursor
						.getColumnIndex("meter_group_name")));
				facility.setAddressStreet1(cursor.getString(cursor
						.getColumnIndex("address_1")));
				facility.setAddressStreet2(cursor.getString(cursor
						.getColumnIndex("address_2")));
				facility.setCity(cursor.getString(cursor
						.getColumnIndex("city")));
				facility.setState(cursor.getString(cursor
						.getColumnIndex("state")));
				facility.setPostalCode(cursor.getString(cursor
						.getColumnIndex("postal_code")));
				facility.setSpaces(cursor.getInt(cursor
						.getColumnIndex("device_count")));
				facility.setLatitude(cursor.getDouble(cursor
						.getColumnIndex("latitude")));
				facility.setLongitude(cursor.getDouble(cursor
						.getColumnIndex("longitude")));
				facility.setType(cursor.getString(cursor
						.getColumnIndex("group_type")));
				facility.setAccessPointIp(cursor.getString(cursor
						.getColumnIndex("access_point_ip")));
				// is_gated holds the boolean as 1 or 0, as ContentValues stores it.
				facility.setGated(cursor.getInt(cursor
						.getColumnIndex("is_gated")) == 1);
				// add to list
				lots.add(facility);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lots;
	}

	public void insertKioskTests(ArrayList<ParkingLocation> list) {
		SQLiteDatabase database = this.getWritableDatabase();
		try {
			for (Iterator iterator = list.iterator(); iterator.hasNext();) {
				ParkingLocation parkingLocation = (ParkingLocation) iterator
						.next();
				ContentValues values = new ContentValues();
				values.put("meter_id",
						parkingLocation.getId2());
				values.put("meter_name",
						parkingLocation.getFriendlyName());
				values.put("lot_name",
						parkingLocation.getKioskLabel());
				values.put("latitude",
						parkingLocation.getLatitude());
				values.put("longitude",
						parkingLocation.getLongitude());
				values.put("address",
						parkingLocation.getAddress());
				values.put("friendly_type",
						parkingLocation.getFriendlyType());
				values.put(
						"installation_status",
						parkingLocation.getInstallationStatus());
				values.put("lot_id",
						parkingLocation.getMeterGroupId());
				values.put("total_spots",
						parkingLocation.getSpotCapacity());
				values.put("spots_available",
						parkingLocation.getSpotsAvailable());
				values.put("is_gated",
						parkingLocation.getRentable());
				values.put("can_purchase_more",
						parkingLocation.getActive());
				values.put("spot_details",
						serialize(parkingLocation.getSpots()));
				values.put("sub_domain",
						parkingLocation.getMunicipalitySubdomain());
				database.insert("kiosk_test", null, values);
			}
		} finally {
			database.close();
		}
	}

	/**
	 * Builds one MeterGroup per meter_group row. municipality_id, written from getCapacity in
	 * insertMeterGroups, is not read back.
	 */
	public ArrayList<MeterGroup> getMeterGroups() {
		ArrayList<MeterGroup> parkingLocations = new ArrayList<MeterGroup>();
		String selectQuery = "SELECT  * FROM meter_group";
		Log.d("DatabaseHelper", selectQuery);
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				MeterGroup location = new MeterGroup(
						this.mContext);
				location.setLocationId(cursor.getInt(cursor
						.getColumnIndex("meter_group_id")));
				location.setName(cursor.getString(cursor
						.getColumnIndex("meter_group_name")));
				location.setAddressStreet1(cursor.getString(cursor
						.getColumnIndex("address_1")));
				location.setAddressStreet2(cursor.getString(cursor
						.getColumnIndex("address_2")));
				location.setCity(cursor.getString(cursor
						.getColumnIndex("city")));
				location.setState(cursor.getString(cursor
						.getColumnIndex("state")));
				location.setPostalCode(cursor.getString(cursor
						.getColumnIndex("postal_code")));
				location.setDeviceCount(cursor.getInt(cursor
						.getColumnIndex("device_count")));
				location.setLatitude(cursor.getDouble(cursor
						.getColumnIndex("latitude")));
				location.setLongitude(cursor.getDouble(cursor
						.getColumnIndex("longitude")));
				location.setType(cursor.getString(cursor
						.getColumnIndex("group_type")));
				// access_point_ip holds the value insertMeterGroups takes from getAlias, so it
				// goes back through setAlias.
				location.setAlias(cursor.getString(cursor
						.getColumnIndex("access_point_ip")));
				location.setViolationTowGracePeriod(cursor.getInt(cursor
						.getColumnIndex("violation_tow_grace_period")));
				location.setParkingInitGracePeriod(cursor.getInt(cursor
						.getColumnIndex("parking_init_grace_period")));
				location.setParkingViolationGracePeriod(cursor.getInt(cursor
						.getColumnIndex("parking_violation_grace_period")));
				location.setParkingMaximumDurationMinutes(cursor.getInt(cursor
						.getColumnIndex("parking_maximum_duration_minutes")));
				location.setParkingNofineCost(cursor.getInt(cursor
						.getColumnIndex("parking_no_fine_cost")));
				location.setParkingTicketFullFine(cursor.getInt(cursor
						.getColumnIndex("parking_ticket_full_fine")));
				location.setParkingTicketReducedFine(cursor.getInt(cursor
						.getColumnIndex("parking_ticket_reduced_fine")));
				location.setRateTaxText(cursor.getString(cursor
						.getColumnIndex("rate_tax_text")));
				// A rate_blocks value that cannot be deserialized gives the group null items
				// rather than an exception, as deserializeRateBlocks catches every Throwable.
				location.setItems(this
						.deserializeRateBlocks(cursor.getBlob(cursor
								.getColumnIndex("rate_blocks"))));
				// Each group is handed the helper's context through openInMaps before it joins the
				// list; what that does is up to MeterGroup.
				location.openInMaps(this.mContext);
				parkingLocations.add(location);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return parkingLocations;
	}

	/**
	 * Builds one ParkingLocation per meter row. The meter table has no lot_name or is_gated
	 * columns, so those fields are not set.
	 */
	public ArrayList<ParkingLocation> getMeters() {
		ArrayList<ParkingLocation> parkingLocations = new ArrayList<ParkingLocation>();
		String tableName = "meter";
		String selectQuery = String.format("SELECT * FROM %s", tableName);
		Log.d("DatabaseHelper", selectQuery);
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		try {
			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					ParkingLocation parkingLocation = new ParkingLocation();
					// meter_id is written from getId2 in insertMeters but read back through setId.
					parkingLocation.setId(cursor.getInt(cursor
							.getColumnIndex("meter_id")));
					parkingLocation
							.setFriendlyName(cursor.getString(cursor
									.getColumnIndex("meter_name")));
					parkingLocation
							.setAddress(cursor.getString(cursor
									.getColumnIndex("address")));
					parkingLocation.setLatitude(cursor.getDouble(cursor
							.getColumnIndex("latitude")));
					parkingLocation.setLongitude(cursor.getDouble(cursor
							.getColumnIndex("longitude")));
					parkingLocation
							.setFriendlyType(cursor.getString(cursor
									.getColumnIndex("friendly_type")));
					parkingLocation
							.setInstallationStatus(cursor.getString(cursor
									.getColumnIndex("installation_status")));
					parkingLocation
							.setMeterGroupId(cursor.getInt(cursor
									.getColumnIndex("meter_group_id")));
					parkingLocation.setSpotCapacity(cursor.getInt(cursor
							.getColumnIndex("total_spots")));
					parkingLocation
							.setSpotsAvailable(cursor.getInt(cursor
									.getColumnIndex("spots_available")));
					parkingLocation
							.setMunicipalitySubdomain(cursor.getString(cursor
									.getColumnIndex("sub_domain")));
					// spot_details turns back into a MeterSpot list; a stream that fails to read
					// gives null spots for that location.
					parkingLocation
							.setSpots(this.deserializeSpotDetails(cursor
									.getBlob(cursor
											.getColumnIndex("spot_details"))));
					parkingLocations.add(parkingLocation);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
			db.close();
		}
		return parkingLocations;
	}

	/**
	 * Builds one Site per municipality row, keyed by municipality_id.
	 */
	public ArrayList<Site> getMunicipalities() {
		ArrayList<Site> municipalities = new ArrayList<Site>();
		String selectQuery = "SELECT  * FROM municipality";
		Log.d("DatabaseHelper", selectQuery);
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		try {
			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					Site municipality = new Site();
					municipality.setSubdomain(cursor.getString(cursor
							.getColumnIndex("sub_domain")));
					municipality
							.setName(cursor.getString(cursor
									.getColumnIndex("name")));
					municipality.setLatitude(cursor.getDouble(cursor
							.getColumnIndex("latitude")));
					municipality.setLongitude(cursor.getDouble(cursor
							.getColumnIndex("longitude")));
					municipality
							.setId(cursor.getInt(cursor
									.getColumnIndex("municipality_id")));
					municipalities.add(municipality);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
			db.close();
		}
		return municipalities;
	}

	/**
	 * Builds one MeterSpot per purchased_spot row. Unlike getPurchasedSpotBySession, it does not
	 * read spot_device_type or the six spot_max_allowed_* unit columns, so those fields keep
	 * whatever MeterSpot's constructor sets.
	 */
	public ArrayList<MeterSpot> getPurchasedSpots() {
		ArrayList<MeterSpot> purchasedSpots = new ArrayList<MeterSpot>();
		String selectQuery = "SELECT  * FROM purchased_spot";
		Log.d("DatabaseHelper", selectQuery);
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		try {
			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					MeterSpot meterSpot = new MeterSpot();
					meterSpot
							.setSeq(cursor.getInt(cursor
									.getColumnIndex("spot_seq")));
					meterSpot
							.setSpotName(cursor.getString(cursor
									.getColumnIndex("spot_name")));
					meterSpot
							.setLegacySpotId(cursor.getString(cursor
									.getColumnIndex("spot_legacy_id")));
					// Booleans are stored as 1 or 0, so only 1 reads as available.
					meterSpot
							.setAvailable(cursor
									.getInt(cursor
											.getColumnIndex("spot_available")) == 1);
					meterSpot
							.setLatitude(cursor.getDouble(cursor
									.getColumnIndex("spot_latitude")));
					meterSpot
							.setLongitude(cursor.getDouble(cursor
									.getColumnIndex("spot_longitude")));
					meterSpot
							.setUniqueId(cursor.getString(cursor
									.getColumnIndex("spot_unique_id")));
					meterSpot
							.setPaymentNumber(cursor.getInt(cursor
									.getColumnIndex("spot_payment_number")));
					meterSpot
							.setLicencePlate(cursor.getString(cursor
									.getColumnIndex("spot_licence_plate")));
					meterSpot
							.setParkingSessionId(cursor.getInt(cursor
									.getColumnIndex("spot_parking_session_id")));
					// The flag is read as text. A stored 0 gives "0" and false; any other value,
					// such as "1", gives true.
					if (cursor
							.getString(
									cursor.getColumnIndex("spot_is_notification_set"))
							.equalsIgnoreCase("0")) {
						meterSpot.setNotificationSet(false);
					} else {
						meterSpot.setNotificationSet(true);
					}
					meterSpot
							.setTimePurchased(cursor.getInt(cursor
									.getColumnIndex("spot_time_purchased")));
					meterSpot
							.setReserved(cursor.getInt(cursor
									.getColumnIndex("spot_est_time_remaining")));
					meterSpot
							.setSessionType(cursor.getInt(cursor
									.getColumnIndex("spot_max_allowed_time")));
					meterSpot
							.setMeterGroupId(cursor.getInt(cursor
									.getColumnIndex("meter_group_id")));
					meterSpot
							.setMeterId(cursor.getInt(cursor
									.getColumnIndex("meter_id")));
					meterSpot
							.setRateCode(cursor.getInt(cursor
									.getColumnIndex("spot_rate_start_time")));
					meterSpot
							.setMaintenanceModeText(cursor
									.getString(cursor
											.getColumnIndex("is_spot_in_free")));
					meterSpot
							.setMeterCode(cursor.getString(cursor
									.getColumnIndex("first_purchase_time_stamp")));
					meterSpot
							.setSubDomain(cursor.getString(cursor
									.getColumnIndex("sub_domain")));
					meterSpot
							.setAddress(cursor.getString(cursor
									.getColumnIndex("address")));
					meterSpot
							.setGisPath(cursor.getString(cursor
									.getColumnIndex("spot_purchase_uom")));
					meterSpot
							.setStallNumber(cursor.getInt(cursor
									.getColumnIndex("spot_rate_purchased")));
					meterSpot
							.setComments(cursor
									.getString(cursor
											.getColumnIndex("lot_name")));
					meterSpot
							.setMaxStay(cursor.getInt(cursor
									.getColumnIndex("spot_sl_calculated_time_remaining")));
					meterSpot
							.setMunicipalityName(cursor
									.getString(cursor
											.getColumnIndex("name")));
					meterSpot
							.setSpotId(cursor.getInt(cursor
									.getColumnIndex("spot_id")));
					purchasedSpots.add(meterSpot);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
			db.close();
		}
		return purchasedSpots;
	}

	/**
	 * Rebuilds StateProvince objects from states, so an id of -1 never comes back, as insertStates
	 * skipped it.
	 */
	public ArrayList<StateProvince> getStates() {
		ArrayList<StateProvince> provinces = new ArrayList<StateProvince>();
		String selectQuery = "SELECT  * FROM states";
		Log.d("DatabaseHelper", selectQuery);
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		try {
			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					StateProvince province = new StateProvince();
					province.setId(cursor.getInt(cursor
							.getColumnIndex("prov_id")));
					province.setName(cursor.getString(cursor
							.getColumnIndex("state")));
					provinces.add(province);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
			db.close();
		}
		return provinces;
	}

	/**
	 * Writes plates to licence_plate, keyed by each plate's position in the list.
	 */
	public void insertLicencePlates(ArrayList<ConciergeVehicle> plates) {
		SQLiteDatabase database = this.getWritableDatabase();
		try {
			int counter = 0;
			for (Iterator iterator = plates.iterator(); iterator.hasNext(); counter++) {
				ConciergeVehicle licencePlate = (ConciergeVehicle) iterator
						.next();
				ContentValues values = new ContentValues();
				values.put("state_prov_id",
						licencePlate.getStateProvId());
				values.put("plate_number",
						licencePlate.getPlateNumber());
				values.put("concierge_state",
						licencePlate.getConciergeState());
				values.put("concierge_enrolled_at",
						licencePlate.getConciergeRegisteredAt());
				// counter rises in the loop header after each body, so the first plate gets
				// column_id 0. Three plates get 0, 1 and 2. Because column_id is the primary key,
				// running this again without deleteLicencePlates makes each of those inserts fail,
				// and the old rows stay.
				values.put("column_id", counter);
				database.insert("licence_plate", null,
						values);
			}

		} finally {
			database.close();
		}
	}

	/**
	 * Looks up one kiosk_test row by meter_id, formatted into the query with %d.
	 */
	public ParkingLocation getKioskTest(int meterId) {
		String tableName = "kiosk_test";
		String meterIdColumn = "meter_id";
		String selectQuery = String.format("SELECT * FROM %s WHERE %s = %d",
				tableName, meterIdColumn, meterId);
		Log.d("DatabaseHelper", selectQuery);
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		// Created before the query, so a meter id with no row still returns a ParkingLocation, one
		// with none of these fields set. meter_id is the primary key, so the loop runs at most
		// once.
		ParkingLocation parkingLocation = new ParkingLocation();
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				parkingLocation.setId(cursor.getInt(cursor
						.getColumnIndex("meter_id")));
				parkingLocation
						.setFriendlyName(cursor.getString(cursor
								.getColumnIndex("meter_name")));
				parkingLocation
						.setLatitude(cursor.getDouble(cursor
								.getColumnIndex("latitude")));
				parkingLocation
						.setLongitude(cursor.getDouble(cursor
								.getColumnIndex("longitude")));
				parkingLocation
						.setFriendlyType(cursor.getString(cursor
								.getColumnIndex("friendly_type")));
				parkingLocation
						.setAddress(cursor.getString(cursor
								.getColumnIndex("address")));
				// is_gated is written from getRentable and read back through setRentable, as the code
				// shows.
				parkingLocation
						.setRentable(cursor.getString(cursor
								.getColumnIndex("is_gated")));
				parkingLocation
						.setAddress(cursor.getString(cursor
								.getColumnIndex("address")));
				parkingLocation
						.setKioskLabel(cursor.getString(cursor
								.getColumnIndex("lot_name")));
				parkingLocation
						.setMeterGroupId(cursor.getInt(cursor
								.getColumnIndex("lot_id")));
				parkingLocation
						.setMunicipalitySubdomain(cursor.getString(cursor
								.getColumnIndex("sub_domain")));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return parkingLocation;
	}

	/**
	 * Writes each facility into lots, keyed by meter_group_id; repeated ids fail to insert and the
	 * first row stays.
	 */
	public void insertLots(ArrayList<ParkingFacility> lots) {
		SQLiteDatabase database = this.getWritableDatabase();
		try {
			for (Iterator iterator = lots.iterator(); iterator.hasNext();) {
				ParkingFacility facility = (ParkingFacility) iterator.next();
				ContentValues values = new ContentValues();
				values.put("meter_group_id", facility.getFacilityId());
				values.put("meter_group_name", facility.getName());
				values.put("address_1",
						facility.getAddressStreet1());
				values.put("address_2",
						facility.getAddressStreet2());
				values.put("city", facility.getCity());
				values.put("state", facility.getState());
				values.put("postal_code",
						facility.getPostalCode());
				values.put("device_count",
						facility.getSpaces());
				values.put("latitude", facility.getLatitude());
				values.put("longitude", facility.getLongitude());
				values.put("group_type", facility.getType());
				values.put("send_sms_notification",
						facility.getSendSmsNotifications());
				values.put("access_point_ip",
						facility.getAccessPointIp());
				// The boolean is stored as 1 or 0, which getLots turns back into a boolean by
				// comparing with 1.
				values.put("is_gated",
						facility.getGated());
				database.insert("lots", null, values);
			}
		} finally {
			database.close();
		}
	}

	/**
	 * Returns only the log_data text of each row; log_counter is dropped, and with no ORDER BY the
	 * list need not follow counter order.
	 */
	public ArrayList<String> getPendingLogRequests() {
		ArrayList<String> pendingLogs = new ArrayList<String>();
		String selectQuery = "SELECT  * FROM pending_log_requests";
		Log.d("DatabaseHelper", selectQuery);
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		try {
			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					String pendingLog = cursor
							.getString(cursor
									.getColumnIndex("log_data"));
					pendingLogs.add(pendingLog);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
			db.close();
		}
		return pendingLogs;
	}

	/**
	 * Rebuilds each pending transaction as a ParkingSession holding just its id and result, the
	 * two columns insertPendingTransaction writes.
	 */
	public ArrayList<ParkingSession> getPendingTransactions() {
		ArrayList<ParkingSession> pendingTransactions = new ArrayList<ParkingSession>();
		String selectQuery = "SELECT  * FROM pending_transactions";
		Log.d("DatabaseHelper", selectQuery);
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		try {
			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					ParkingSession parkingSession = new ParkingSession();
					parkingSession
							.setId(cursor.getInt(cursor
									.getColumnIndex("id")));
					parkingSession
							.setResult(cursor
									.getString(cursor
											.getColumnIndex("result")));
					pendingTransactions.add(parkingSession);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
			db.close();
		}
		return pendingTransactions;
	}

	/**
	 * Returns the spot stored for a session, or null when no row matches; meterSpot stays null
	 * unless moveToFirst succeeds.
	 */
	public MeterSpot getPurchasedSpotBySession(int parkingSessionId) {
		MeterSpot meterSpot = null;
		String tableName = "purchased_spot";
		String sessionIdColumn = "spot_parking_session_id";
		String selectQuery = String.format("SELECT * FROM %s WHERE %s = %d",
				tableName, sessionIdColumn, parkingSessionId);
		Log.d("DatabaseHelper", selectQuery);
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				// A fresh spot is made per row, so with several rows the last would win; the
				// primary key on the session column allows at most one.
				meterSpot = new MeterSpot();
				meterSpot
						.setSeq(cursor.getInt(cursor
								.getColumnIndex("spot_seq")));
				meterSpot
						.setSpotName(cursor.getString(cursor
								.getColumnIndex("spot_name")));
				meterSpot
						.setLegacySpotId(cursor.getString(cursor
								.getColumnIndex("spot_legacy_id")));
				meterSpot
						.setAvailable(cursor.getInt(cursor
								.getColumnIndex("spot_available")) == 1);
				meterSpot
						.setLatitude(cursor.getDouble(cursor
								.getColumnIndex("spot_latitude")));
				meterSpot
						.setLongitude(cursor.getDouble(cursor
								.getColumnIndex("spot_longitude")));
				meterSpot
						.setUniqueId(cursor.getString(cursor
								.getColumnIndex("spot_unique_id")));
				meterSpot
						.setPaymentNumber(cursor.getInt(cursor
								.getColumnIndex("spot_payment_number")));
				meterSpot
						.setLicencePlate(cursor.getString(cursor
								.getColumnIndex("spot_licence_plate")));
				meterSpot
						.setParkingSessionId(cursor.getInt(cursor
								.getColumnIndex("spot_parking_session_id")));
				meterSpot
						.setComments(cursor.getString(cursor
								.getColumnIndex("lot_name")));
				if (cursor
						.getString(
								cursor.getColumnIndex("spot_is_notification_set"))
						.equalsIgnoreCase("0")) {
					meterSpot.setNotificationSet(false);
				} else {
					meterSpot.setNotificationSet(true);
				}
				meterSpot
						.setTimePurchased(cursor.getInt(cursor
								.getColumnIndex("spot_time_purchased")));
				meterSpot
						.setReserved(cursor.getInt(cursor
								.getColumnIndex("spot_est_time_remaining")));
				meterSpot
						.setSessionType(cursor.getInt(cursor
								.getColumnIndex("spot_max_allowed_time")));
				meterSpot
						.setMeterGroupId(cursor.getInt(cursor
								.getColumnIndex("meter_group_id")));
				meterSpot
						.setMeterId(cursor.getInt(cursor
								.getColumnIndex("meter_id")));
				meterSpot
						.setRateCode(cursor.getInt(cursor
								.getColumnIndex("spot_rate_start_time")));
				meterSpot
						.setMaintenanceModeText(cursor
								.getString(cursor
										.getColumnIndex("is_spot_in_free")));
				meterSpot
						.setMeterCode(cursor.getString(cursor
								.getColumnIndex("first_purchase_time_stamp")));
				meterSpot
						.setAddress(cursor.getString(cursor
								.getColumnIndex("address")));
				meterSpot
						.setSubDomain(cursor.getString(cursor
								.getColumnIndex("sub_domain")));
				meterSpot
						.setDeviceType(cursor.getString(cursor
								.getColumnIndex("spot_device_type")));
				meterSpot
						.setBayNumber(cursor.getInt(cursor
								.getColumnIndex("spot_max_allowed_minutes")));
				meterSpot
						.setLevelNumber(cursor.getInt(cursor
								.getColumnIndex("spot_max_allowed_hours")));
				meterSpot
						.setSpotNumber(cursor.getInt(cursor
								.getColumnIndex("spot_max_allowed_days")));
				meterSpot
						.setLotNumber(cursor.getInt(cursor
								.getColumnIndex("spot_max_allowed_weeks")));
				meterSpot
						.setZoneNumber(cursor.getInt(cursor
								.getColumnIndex("spot_max_allowed_months")));
				meterSpot
						.setSectorNumber(cursor.getInt(cursor
								.getColumnIndex("spot_max_allowed_years")));
				meterSpot
						.setGisPath(cursor.getString(cursor
								.getColumnIndex("spot_purchase_uom")));
				meterSpot
						.setMunicipalityName(cursor
								.getString(cursor
										.getColumnIndex("name")));
				meterSpot
						.setStallNumber(cursor.getInt(cursor
								.getColumnIndex("spot_rate_purchased")));
				meterSpot
						.setMaxStay(cursor
								.getInt(cursor
										.getColumnIndex("spot_sl_calculated_time_remaining")));
				meterSpot
						.setSpotId(cursor.getInt(cursor
								.getColumnIndex("spot_id")));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return meterSpot;
	}

	/**
	 * Sets the notification flag of the spot for one session, stored as 1 or 0.
	 */
	public void updateNotificationSetting(int parkingSessionId,
			boolean isNotificationSet) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(
				"spot_is_notification_set",
				isNotificationSet);
		// The number of updated rows is not checked, so a session with no row changes nothing and
		// gives no sign of it.
		db.update(
				"purchased_spot",
				values,
				(new StringBuilder())
						.append("spot_parking_session_id")
						.append("=").append(parkingSessionId).toString(), null);
	}

	/*
	 * @methodName:onCreate
	 * 
	 * @comment: Creates the database tables
	 * 
	 * @param Argument
	 * : SQLiteDatabase
	 * 
	 * @return type : void
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Creates the twelve tables. Every statement uses IF NOT EXISTS, so running this again, as
		// onUpgrade does after dropping, adds only the tables that are missing.
		String CREATE_TABLE_MUNICIPALITY = "CREATE TABLE IF NOT EXISTS "
				+ "municipality(municipality_id INTEGER PRIMARY KEY,"
				+ "sub_domain VARCHAR(50),"
				+ "name VARCHAR(50),"
				+ "latitude DOUBLE,"
				+ "longitude DOUBLE)";
		db.execSQL(CREATE_TABLE_MUNICIPALITY);
		String CREATE_TABLE_METER_GROUP = "CREATE TABLE IF NOT EXISTS "
				+ "meter_group(meter_group_id INTEGER PRIMARY KEY,"
				+ "meter_group_name VARCHAR(50),"
				+ "address_1 VARCHAR(70),"
				+ "address_2 VARCHAR(50),"
				+ "city VARCHAR(50),"
				+ "state VARCHAR(30),"
				+ "postal_code VARCHAR(6),"
				+ "device_count INTEGER,"
				+ "latitude DOUBLE,"
				+ "longitude DOUBLE,"
				+ "group_type VARCHAR(20),"
				+ "send_sms_notification BOOLEAN,"
				+ "access_point_ip VARCHAR(20),"
				+ "violation_tow_grace_period INTEGER,"
				+ "parking_init_grace_period INTEGER,"
				+ "parking_violation_grace_period INTEGER,"
				+ "parking_maximum_duration_minutes INTEGER,"
				+ "parking_no_fine_cost INTEGER,"
				+ "parking_ticket_full_fine INTEGER,"
				+ "parking_ticket_reduced_fine INTEGER,"
				+ "rate_tax_text VARCHAR(30),"
				+ "rate_blocks TEXT,"
				+ "municipality_id INTEGER)";
		db.execSQL(CREATE_TABLE_METER_GROUP);
		String CREATE_TABLE_METER = "CREATE TABLE IF NOT EXISTS "
				+ "meter(meter_id INTEGER PRIMARY KEY,"
				+ "meter_name VARCHAR(50),"
				+ "address VARCHAR(50),"
				+ "latitude DOUBLE,"
				+ "longitude DOUBLE,"
				+ "friendly_type VARCHAR(50),"
				+ "installation_status VARCHAR(50),"
				+ "meter_group_id INTEGER,"
				+ "total_spots INTEGER,"
				+ "spots_available INTEGER,"
				+ "can_purchase_more VARCHAR(50),"
				+ "sub_domain VARCHAR(50),"
				+ "spot_details TEXT)";
		db.execSQL(CREATE_TABLE_METER);
		String CREATE_TABLE_KIOSK = "CREATE TABLE IF NOT EXISTS "
				+ "kiosk_test(meter_id INTEGER PRIMARY KEY,"
				+ "meter_name VARCHAR(50),"
				+ "lot_name VARCHAR(50),"
				+ "address VARCHAR(50),"
				+ "latitude DOUBLE,"
				+ "longitude DOUBLE,"
				+ "friendly_type VARCHAR(50),"
				+ "installation_status VARCHAR(50),"
				+ "lot_id INTEGER,"
				+ "total_spots INTEGER,"
				+ "spots_available INTEGER,"
				+ "can_purchase_more VARCHAR(50),"
				+ "sub_domain VARCHAR(50),"
				+ "is_gated VARCHAR(50),"
				+ "spot_details TEXT)";
		db.execSQL(CREATE_TABLE_KIOSK);
		String CREATE_TABLE_LICENSE_PLATE = "CREATE TABLE IF NOT EXISTS "
				+ "licence_plate(column_id INTEGER PRIMARY KEY,"
				+ "state_prov_id INTEGER,"
				+ "plate_number VARCHAR(50),"
				+ "concierge_state VARCHAR(50),"
				+ "concierge_enrolled_at VARCHAR(50))";
		db.execSQL(CREATE_TABLE_LICENSE_PLATE);
		String CREATE_TABLE_STATES = "CREATE TABLE IF NOT EXISTS "
				+ "states(prov_id INTEGER PRIMARY KEY,"
				+ "state VARCHAR(50))";
		db.execSQL(CREATE_TABLE_STATES);
		String CREATE_TABLE_PENDING_TRANSACTIONS = "CREATE TABLE IF NOT EXISTS "
				+ "pending_transactions(id INTEGER PRIMARY KEY,"
				+ "result VARCHAR(50))";
		db.execSQL(CREATE_TABLE_PENDING_TRANSACTIONS);
		String CREATE_TABLE_PARKING_SESSIONS = "CREATE TABLE IF NOT EXISTS "
				+ "parking_sessions(parking_session_id INTEGER PRIMARY KEY,"
				+ "is_notification_set VARCHAR(50),"
				+ "is_session_extended VARCHAR(50))";
		db.execSQL(CREATE_TABLE_PARKING_SESSIONS);
		String CREATE_TABLE_LOT = "CREATE TABLE IF NOT EXISTS "
				+ "lots(meter_group_id INTEGER PRIMARY KEY,"
				+ "meter_group_name VARCHAR(50),"
				+ "address_1 VARCHAR(70),"
				+ "address_2 VARCHAR(50),"
				+ "city VARCHAR(50),"
				+ "state VARCHAR(30),"
				+ "postal_code VARCHAR(6),"
				+ "device_count INTEGER,"
				+ "latitude DOUBLE,"
				+ "longitude DOUBLE,"
				+ "group_type VARCHAR(20),"
				+ "send_sms_notification BOOLEAN,"
				+ "access_point_ip VARCHAR(20),"
				+ "is_gated BOOLEAN)";
		db.execSQL(CREATE_TABLE_LOT);
		// The primary key of purchased_spot is spot_parking_session_id, not the first column, so
		// spot_unique_id may repeat while each session has at most one row.
		String CREATE_TABLE_PURCHASED_SPOT = "CREATE TABLE IF NOT EXISTS "
				+ "purchased_spot(spot_unique_id VARCHAR(50),"
				+ "meter_id INTEGER,"
				+ "meter_group_id INTEGER,"
				+ "spot_latitude DOUBLE,"
				+ "spot_longitude DOUBLE,"
				+ "spot_seq VARCHAR(50),"
				+ "spot_name VARCHAR(50),"
				+ "spot_legacy_id VARCHAR(50),"
				+ "spot_available BOOLEAN,"
				+ "spot_payment_number INTEGER,"
				+ "spot_licence_plate VARCHAR(50),"
				+ "spot_parking_session_id INTEGER PRIMARY KEY,"
				+ "spot_is_notification_set BOOLEAN,"
				+ "spot_time_purchased INTEGER,"
				+ "spot_est_time_remaining INTEGER,"
				+ "spot_sl_calculated_time_remaining INTEGER,"
				+ "spot_max_allowed_time INTEGER,"
				+ "spot_rate_start_time INTEGER,"
				+ "is_spot_in_free VARCHAR(50),"
				+ "sub_domain VARCHAR(50),"
				+ "address VARCHAR(50),"
				+ "first_purchase_time_stamp VARCHAR(50),"
				+ "spot_device_type VARCHAR(50),"
				+ "spot_max_allowed_minutes INTEGER,"
				+ "spot_max_allowed_hours INTEGER,"
				+ "spot_max_allowed_days INTEGER,"
				+ "spot_max_allowed_weeks INTEGER,"
				+ "spot_max_allowed_months INTEGER,"
				+ "spot_max_allowed_years INTEGER,"
				+ "spot_purchase_uom VARCHAR(50),"
				+ "lot_name VARCHAR(50),"
				+ "name VARCHAR(50),"
				+ "spot_rate_purchased INTEGER,"
				+ "spot_id INTEGER)";
		db.execSQL(CREATE_TABLE_PURCHASED_SPOT);
		String CREATE_TABLE_PURCHASE_KIOSK = "CREATE TABLE IF NOT EXISTS "
				+ "purchased_kiosk(meter_id INTEGER PRIMARY KEY,"
				+ "meter_name VARCHAR(50),"
				+ "lot_name VARCHAR(50),"
				+ "address VARCHAR(50),"
				+ "latitude DOUBLE,"
				+ "longitude DOUBLE,"
				+ "friendly_type VARCHAR(50),"
				+ "installation_status VARCHAR(50),"
				+ "lot_id INTEGER,"
				+ "total_spots INTEGER,"
				+ "spots_available INTEGER,"
				+ "can_purchase_more VARCHAR(50),"
				+ "sub_domain VARCHAR(50),"
				+ "is_gated VARCHAR(50),"
				+ "spot_details TEXT,"
				+ "meter_group_name TEXT)";
		db.execSQL(CREATE_TABLE_PURCHASE_KIOSK);
		// pending_log_requests has no primary key, so several rows may share one log_counter;
		// insertPendingLog's update then rewrites all of them.
		String CREATE_TABLE_PENDING_LOGS = "CREATE TABLE IF NOT EXISTS "
				+ "pending_log_requests(log_counter INTEGER,"
				+ "log_data VARCHAR(50))";
		db.execSQL(CREATE_TABLE_PENDING_LOGS);
	}

	/*
	 * @methodName:onUpgrade
	 * 
	 * @comment: Called when the database is upgraded; drops and recreates all tables
	 * 
	 * @param Argument
	 * : SQLiteDatabase, Old Version, New Version
	 * 
	 * @return type : void
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqlitedatabase, int oldVersion,
			int newVersion) {
		// Drop older table if existed
		sqlitedatabase.execSQL("DROP TABLE IF EXISTS municipality");
		sqlitedatabase.execSQL("DROP TABLE IF EXISTS meter_group");
		sqlitedatabase.execSQL("DROP TABLE IF EXISTS meter");
		sqlitedatabase.execSQL("DROP TABLE IF EXISTS kiosk_test");
		sqlitedatabase.execSQL("DROP TABLE IF EXISTS licence_plate");
		sqlitedatabase.execSQL("DROP TABLE IF EXISTS states");
		sqlitedatabase.execSQL("DROP TABLE IF EXISTS pending_transactions");
		sqlitedatabase.execSQL("DROP TABLE IF EXISTS parking_sessions");
		sqlitedatabase.execSQL("DROP TABLE IF EXISTS lots");
		sqlitedatabase.execSQL("DROP TABLE IF EXISTS purchased_spot");
		sqlitedatabase.execSQL("DROP TABLE IF EXISTS purchased_kiosk");
		sqlitedatabase.execSQL("DROP TABLE IF EXISTS pending_log_requests");
		// Every table onCreate defines was dropped above, so onCreate rebuilds them all empty.
		// oldVersion and newVersion are not consulted, so any upgrade loses all cached rows and
		// purchased spots alike.
		onCreate(sqlitedatabase);
	}

	/*
	 * @methodName:updatePurchasedSpot
	 * 
	 * @comment: Updates purchased spot table
	 * 
	 * @param Argument
	 * : Parking Session Id, Meter Spot
	 * 
	 * @return type : void
	 */
	public void updatePurchasedSpot(int parkingSessionId, MeterSpot meterSpot) {
		// Rewrites the progress fields of the spot stored for a session. The five columns set
		// first are written for every device type; the rest depend on the type.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("spot_payment_number",
				meterSpot.getPaymentNumber());
		values.put("spot_time_purchased",
				meterSpot.getTimePurchased());
		values.put(
				"spot_est_time_remaining",
				meterSpot.getReserved());
		values.put("spot_sl_calculated_time_remaining",
				meterSpot.getMaxStay());
		values.put("spot_is_notification_set",
				meterSpot.getNotificationSet());
		// Device types are matched case-insensitively, so "virtualmeter" takes the first branch. A
		// type that matches none of the four names updates only the five common columns.
		if (meterSpot.getDeviceType().equalsIgnoreCase("Meter")
				|| meterSpot.getDeviceType().equalsIgnoreCase("VirtualMeter")) {
			values.put("spot_max_allowed_time",
					meterSpot.getSessionType());
		} else if (meterSpot.getDeviceType().equalsIgnoreCase("Kiosk")
				|| meterSpot.getDeviceType().equalsIgnoreCase("VirtualKiosk")) {
			values.put("spot_max_allowed_minutes",
					meterSpot.getBayNumber());
			values.put("spot_max_allowed_hours",
					meterSpot.getLevelNumber());
			values.put("spot_max_allowed_days",
					meterSpot.getSpotNumber());
			values.put("spot_max_allowed_weeks",
					meterSpot.getLotNumber());
			values.put("spot_max_allowed_months",
					meterSpot.getZoneNumber());
			values.put("spot_max_allowed_years",
					meterSpot.getSectorNumber());
			values.put("spot_rate_purchased",
					meterSpot.getStallNumber());
			values.put("spot_purchase_uom",
					meterSpot.getGisPath());
			values.put("lot_name",
					meterSpot.getComments());
		}
		// The where clause holds the session id as a number; a session with no row updates
		// nothing.
		db.update("purchased_spot", values,
				(new StringBuilder())
						.append("spot_parking_session_id")
						.append("=").append(parkingSessionId).toString(), null);
	}

	/*
	 * @methodName:insert
	 * 
	 * @comment: insert meter groups into the meter group table
	 * 
	 * @param Argument
	 * : List of Meter Groups
	 * 
	 * @return type : void
	 */
	public void insertMeterGroups(ArrayList<MeterGroup> parkingLocations) {
		// Writes each group into meter_group, keyed by meter_group_id; an id already present fails
		// to insert and keeps its old row.
		SQLiteDatabase database = this.getWritableDatabase();
		try {
			for (Iterator iterator = parkingLocations.iterator(); iterator
					.hasNext();) {
				MeterGroup parkingLocation = (MeterGroup) iterator.next();
				ContentValues values = new ContentValues();
				values.put("meter_group_id",
						parkingLocation.getLocationId());
				values.put("meter_group_name",
						parkingLocation.getName());
				values.put("address_1",
						parkingLocation.getAddressStreet1());
				values.put("address_2",
						parkingLocation.getAddressStreet2());
				values.put("city",
						parkingLocation.getCity());
				values.put("state",
						parkingLocation.getState());
				values.put("postal_code",
						parkingLocation.getPostalCode());
				values.put("device_count",
						parkingLocation.getDeviceCount());
				values.put("latitude",
						parkingLocation.getLatitude());
				values.put("longitude",
						parkingLocation.getLongitude());
				values.put("group_type",
						parkingLocation.getType());
				values.put("send_sms_notification",
						parkingLocation.getSendSmsNotifications());
				values.put("access_point_ip",
						parkingLocation.getAlias());
				values.put("violation_tow_grace_period",
						parkingLocation.getViolationTowGracePeriod());
				values.put("parking_init_grace_period",
						parkingLocation.getParkingInitGracePeriod());
				values.put(
						"parking_violation_grace_period",
						parkingLocation.getParkingViolationGracePeriod());
				values.put("parking_maximum_duration_minutes",
						parkingLocation.getParkingMaximumDurationMinutes());
				values.put("parking_no_fine_cost",
						parkingLocation.getParkingNofineCost());
				values.put("parking_ticket_full_fine",
						parkingLocation.getParkingTicketFullFine());
				values.put("parking_ticket_reduced_fine",
						parkingLocation.getParkingTicketReducedFine());
				values.put("rate_tax_text",
						parkingLocation.getRateTaxText());
				// municipality_id is filled from getCapacity.
				values.put(
						"municipality_id",
						parkingLocation.getCapacity());
				database.insert("meter_group", null,
						values);
			}
		} finally {
			database.close();
		}
	}

	/**
	 * Writes each location into meter, keyed by meter_id from getId2; the group id goes to
	 * meter_group_id, where the kiosk tables use lot_id.
	 */
	public void insertMeters(ArrayList<ParkingLocation> parkingLocations) {
		SQLiteDatabase database = this.getWritableDatabase();
		try {
			for (Iterator iterator = parkingLocations.iterator(); iterator
					.hasNext();) {
				ParkingLocation parkingLocation = (ParkingLocation) iterator.next();
				ContentValues values = new ContentValues();
				values.put("meter_id",
						parkingLocation.getId2());
				values.put("meter_name",
						parkingLocation.getFriendlyName());
				values.put("address",
						parkingLocation.getAddress());
				values.put("latitude",
						parkingLocation.getLatitude());
				values.put("longitude",
						parkingLocation.getLongitude());
				values.put("friendly_type",
						parkingLocation.getFriendlyType());
				values.put("installation_status",
						parkingLocation.getInstallationStatus());
				values.put("meter_group_id",
						parkingLocation.getMeterGroupId());
				values.put("total_spots",
						parkingLocation.getSpotCapacity());
				values.put("spots_available",
						parkingLocation.getSpotsAvailable());
				values.put("can_purchase_more",
						parkingLocation.getActive());
				values.put("sub_domain",
						parkingLocation.getMunicipalitySubdomain());
				values.put("spot_details",
						serialize(parkingLocation.getSpots()));
				database.insert("meter", null, values);
			}
		} finally {
			database.close();
		}
	}

	/**
	 * Writes each Site into municipality, keyed by municipality_id; repeated ids fail to insert.
	 */
	public void insertMunicipalities(ArrayList<Site> municipalities) {
		SQLiteDatabase database = this.getWritableDatabase();
		try {
			for (Iterator iterator = municipalities.iterator(); iterator
					.hasNext();) {
				Site municipality = (Site) iterator.next();
				ContentValues values = new ContentValues();
				values.put("municipality_id", municipality.getId());
				values.put("name", municipality.getName());
				values.put("sub_domain",
						municipality.getSubdomain());
				values.put("latitude",
						municipality.getLatitude());
				values.put("longitude",
						municipality.getLongitude());
				database.insert("municipality", null,
						values);
			}
		} finally {
			database.close();
		}
	}

	/**
	 * Stores one log string in pending_log_requests, filling or reusing a slot chosen by
	 * LOG_COUNTER.
	 */
	public void insertPendingLog(String logData) {
		SQLiteDatabase database = this.getWritableDatabase();
		SharedPreferences prefs = mContext.getSharedPreferences(
				"CONSUMER_APP_MOBILE_PREFERENCES",
				Context.MODE_PRIVATE);
		// Trace from a fresh install: the counter starts at 0, so the first 51 logs are inserted
		// with counters 0 through 50. The 52nd finds 51, wraps to 1 and rewrites row 1. Later logs
		// cycle through 1 to 50, and the row with counter 0 is not matched again.
		int logCounter = prefs.getInt(
				"LOG_COUNTER", 0);
		boolean isInsertPendingLogs = prefs.getBoolean(
				"IS_INSERT_PENDING_LOGS", true);
		try {
			ContentValues values = new ContentValues();
			values.put("log_data", logData);
			// The log table is used as a ring of about 50 rows: once the counter passes 50 it is
			// reset to 1 and insert mode is switched off for good, so later logs overwrite the row
			// whose log_counter equals the counter. The flag is kept in shared
			// preferences, so the switch survives restarts, and clearAll or
			// deletePendingLogRequests does not turn insert mode back on; the slots they empty are
			// filled again by insert.
			if (logCounter > 50) {
				logCounter = 1;
				isInsertPendingLogs = false;
				prefs.edit()
						.putBoolean(
								"IS_INSERT_PENDING_LOGS",
								isInsertPendingLogs).commit();
			}
			values.put("log_counter",
					logCounter);
			// In overwrite mode the update matches on log_counter only. If no row holds that
			// value, the log is inserted under it instead, so it is not dropped.
			if (!isInsertPendingLogs) {
				// The update matches every row with that counter, so rows left with duplicate
				// counters are all set to the same log.
				if (database.update("pending_log_requests",
						values, (new StringBuilder())
								.append("log_counter")
								.append("=")
								.append(logCounter).toString(), null) == 0)
					database.insert("pending_log_requests", null, values);
			} else {
				database.insert(
						"pending_log_requests", null,
						values);
			}
			// The next counter is saved after the write. commit writes the preferences
			// synchronously, so the value is on disk before the method returns.
			prefs.edit()
					.putInt("LOG_COUNTER",
							logCounter + 1).commit();
		} finally {
			database.close();
		}
	}

	/**
	 * Adds one pending transaction. id is the primary key, so a repeated id fails to insert,
	 * insert returns -1, and the first result is kept.
	 */
	public void insertPendingTransaction(int id, String result) {
		SQLiteDatabase database = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("id", id);
			values.put("result", result);
			database.insert("pending_transactions", null,
					values);
		} finally {
			database.close();
		}
	}
}
