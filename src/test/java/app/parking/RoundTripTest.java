/*
 * Checks that models written with toJson() can be read back through their camelCase constructors,
 * marked by a Boolean.TRUE argument, and how server snake_case JSON is read. It also pins down
 * equality: Site instances compare by subdomain and MeterGroup instances by id. ParkingLocation is
 * checked for meters with spots and for kiosks.
 */
package app.parking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class RoundTripTest {

    @Test
    public void meterSpotToJsonReadsBack() throws Exception {
        // Snake_case server form of a spot: latitude is the text "null" and longitude is absent.
        JSONObject server = new JSONObject("{seq:3,name:'A1',legacy_spot_id:'L3',available:true,"
                + "latitude:'null',maintenance_mode:false,id:77}");
        // Meter id 12, group id 5, the subdomain, the address and the meter's coordinates are
        // passed alongside the spot JSON.
        MeterSpot spot = new MeterSpot(server, 12, 5, "town", "1 Main St", "Meter", "Town", 40.5, -73.25);
        // spot latitude "null" reads as 0, absent longitude falls back to the meter's
        assertEquals(0.0, spot.getLatitude(), 0);
        assertEquals(-73.25, spot.getLongitude(), 0);
        assertFalse(spot.getNotificationSet());
        assertFalse(spot.getMaintenanceMode());
        // The purchased time is set after construction to check that toJson() carries it.
        spot.setTimePurchased(45);

        MeterSpot back = new MeterSpot(new JSONObject(spot.toJson()), Boolean.TRUE);
        // The unique id joins meter id 12 and seq 3 as "12_3", yet seq itself reads back as 0.
        assertEquals("12_3", back.getUniqueId());
        assertEquals(0, back.getSeq());
        assertEquals(77, back.getSpotId());
        assertEquals(12, back.getMeterId());
        assertEquals(5, back.getMeterGroupId());
        assertTrue(back.getAvailable());
        assertEquals("A1", back.getName());
        assertEquals("L3", back.getLegacySpotId());
        assertEquals("town", back.getSubDomain());
        assertEquals("1 Main St", back.getAddress());
        assertEquals(45, back.getTimePurchased());
        assertEquals(0.0, back.getLatitude(), 0);
        assertEquals(-73.25, back.getLongitude(), 0);
        // flags toJson() does not write come back at their defaults
        assertTrue(back.getNotificationSet());
        assertTrue(back.getMaintenanceMode());

        // without coordinates in the JSON the camelCase form keeps them null
        assertNull(new MeterSpot(new JSONObject("{meterId:1,meterGroupId:2}"), Boolean.TRUE).getLatitude());
    }

    @Test
    public void conciergeVehicleToJsonReadsBackOnlyThroughCamelCaseConstructor() throws Exception {
        ConciergeVehicle v = new ConciergeVehicle("XYZ1", 9);
        v.setConciergeState("active");
        v.setConciergeRegisteredAt("2024-01-01");
        // toJson() writes camelCase keys, including anotherConciergeHasActive as false.
        JSONObject json = new JSONObject(v.toJson());
        assertFalse(json.getBoolean("anotherConciergeHasActive"));

        ConciergeVehicle back = new ConciergeVehicle(json, Boolean.TRUE);
        assertEquals("XYZ1", back.getPlateNumber());
        assertEquals(9, back.getStateProvId());
        assertEquals("active", back.getConciergeState());
        assertEquals("2024-01-01", back.getConciergeRegisteredAt());

        // The snake_case constructor finds the plate in this JSON but not the concierge state,
        // which stays empty.
        ConciergeVehicle snake = new ConciergeVehicle(json);
        assertEquals("XYZ1", snake.getPlateNumber());
        assertEquals("", snake.getConciergeState());
    }

    /**
     * Only the subdomain matters for equality, so id and name vary freely in the tests below.
     */
    private static Site site(int id, String name, String subdomain) {
        Site s = new Site();
        s.setId(id);
        s.setName(name);
        s.setSubdomain(subdomain);
        return s;
    }

    @Test
    public void sitesAreEqualBySubdomainOnly() {
        Site a = site(1, "Town", "town");
        assertEquals(a, site(2, "Other name", "town"));
        assertNotEquals(a, site(1, "Town", "city"));
        assertFalse(a.equals(null));
        assertFalse(a.equals("town"));
        // Equal sites also hash alike, so the set keeps one of the two town sites.
        assertEquals(1, new HashSet<>(Arrays.asList(a, site(2, "Other name", "town"))).size());
    }

    @Test
    public void meterGroupsWithNullDeviceCountAreEqualAndHashAlikeById() throws Exception {
        String json = "{id:4,name:'North',send_sms_notifications:false,violation_tow_grace_period:0,address_street_1:'',"
                + "address_street_2:'',city:'',state:'',postal_code:'',count_of_devices:null,latitude:'',longitude:'',"
                + "type:'street',PARKING_INIT_GRACE_PERIOD:5,PARKING_VIOLATION_GRACE_PERIOD:5,PARKING_MAXIMUM_DURATION_MINUTES:null,"
                + "PARKING_NOFINE_COST:0,PARKING_TICKET_FULL_FINE:3500,PARKING_TICKET_REDUCED_FINE:2500,RATE_TAX_TEXT:'tax'}";
        // A null count_of_devices reads as 0, and the null second argument is accepted.
        MeterGroup north = new MeterGroup(new JSONObject(json), null);
        assertEquals(0, north.getDeviceCount());
        assertEquals("tax", north.getRateTaxText());
        MeterGroup renamed = new MeterGroup(new JSONObject(json).put("name", "South"), null);
        // Renaming keeps id 4, so the two groups collapse to one set entry.
        assertEquals(1, new HashSet<>(Arrays.asList(north, renamed)).size());
    }

    @Test
    public void devicesWithoutFriendlyTypeOrWithEmptySpotCoordinates() throws Exception {
        // Empty spot coordinate strings read as 0, and the spot id comes from the nested spots
        // array.
        ParkingLocation meter = new ParkingLocation(new JSONObject("{id:3,friendly_name:'M3',latitude:'40.5',longitude:'-73.25',"
                + "spots:[{seq:1,latitude:'',longitude:'',id:5}]}"));
        // toString() returns the friendly name, and a meter read this way has no kiosk label.
        assertEquals("M3", meter.toString());
        assertNull(meter.getKioskLabel());
        MeterSpot spot = meter.getSpots().get(0);
        assertEquals(0.0, spot.getLatitude(), 0);
        assertEquals(0.0, spot.getLongitude(), 0);
        assertEquals(5, spot.getSpotId());

        // The three-argument form stores the rentable text as given; its coordinates are the text
        // "null".
        ParkingLocation kiosk = new ParkingLocation(new JSONObject("{id:6,friendly_name:'K6',latitude:'null',longitude:'null'}"), "true", "Lot A");
        assertEquals("K6", kiosk.toString());
        assertEquals("true", kiosk.getRentable());
    }
}
