/*
 * Checks the two rate parsers. ParkingRate3's type string decides whether its rate object becomes
 * progressive blocks, a fixed rate or neither, and its rate_formula carries the limits and
 * schedule. ParkingRate2 is a permit rate with an optional permit group and that group's parking
 * lots. The tests also check that ParkingRate3 instances hash alike by id and that ParkingRate2
 * survives Java serialization. rate3() and rate2() build the fixtures each test edits.
 */
package app.parking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class RatesTest {

    /**
     * Returns a rate without a rate key, so types that need one must add it; the valid_days values
     * keep their mixed case when read back.
     */
    static JSONObject rate3(String type) throws Exception {
        return new JSONObject("{id:9,friendly_name:'Day',priority:2,type:'" + type + "',shortened:null,"
                + "rate_formula:{days:1,max:240},"
                + "schedule:{start_date:'2024-03-01',end_date:'2024-03-10',start_time:'08:00',end_time:'18:00',"
                + "no_parking:false,valid_days:['Mon','tue']}}");
    }

    @Test
    public void progressiveRateReadsBlocksAndSchedule() throws Exception {
        JSONObject jo = rate3("progressive");
        // the second block lacks "min", so its later values stay 0
        jo.put("rate", new JSONObject("{normal:[{id:1,min:0,max:60,rate:100,base:50,name:'a'},"
                + "{id:2,max:120,rate:200,base:0,name:'b'}]}"));
        // The normal array yields two blocks, the first reading rate 100, base 50 and max 60.
        ParkingRate3 r = new ParkingRate3(jo);
        assertEquals(2, r.progressiveRates.size());
        assertEquals(100, r.progressiveRates.get(0).getRate());
        assertEquals(50, r.progressiveRates.get(0).getBase());
        assertEquals(60, r.progressiveRates.get(0).getMax());
        assertEquals(0, r.progressiveRates.get(1).getRate());
        assertNull(r.getFixedRate());
        // The max of 240 and days of 1 come from rate_formula, not from the blocks.
        assertEquals(240, r.getMax());
        assertEquals(1, r.getDays());
        assertEquals("2024-03-10", r.getEndDate());
        assertEquals(Arrays.asList("Mon", "tue"), r.getValidDays());
    }

    @Test
    public void fixedAndOtherTypes() throws Exception {
        // The uppercase type FIXED still selects fixed parsing, and the absent veteran price reads
        // as 0.
        JSONObject jo = rate3("FIXED");
        jo.put("rate", new JSONObject("{handicap_price:0,handicap_minutes:120,price:300,minutes:60}"));
        ParkingRate3 r = new ParkingRate3(jo);
        assertEquals(300, r.getFixedRate().getPrice());
        assertEquals(120, r.getFixedRate().getHandicapMinutes());
        assertEquals(0, r.getFixedRate().getVeteranPrice());
        assertTrue(r.progressiveRates.isEmpty());

        // congestion_fixed with no rate key produces neither a fixed rate nor blocks, while the
        // schedule is still read.
        r = new ParkingRate3(rate3("congestion_fixed"));
        assertNull(r.getFixedRate());
        assertTrue(r.progressiveRates.isEmpty());
        assertEquals("2024-03-01", r.getStartDate());
    }

    @Test
    public void missingRateFormulaLeavesScheduleUnset() throws Exception {
        JSONObject jo = rate3("progressive");
        jo.remove("rate_formula");
        // Without rate_formula the id and type are still read, but the schedule and blocks stay
        // unset, so the schedule is read through rate_formula.
        ParkingRate3 r = new ParkingRate3(jo);
        assertEquals(9, r.getId());
        assertEquals("progressive", r.getType());
        assertNull(r.getEndDate());
        assertTrue(r.getValidDays().isEmpty());
        assertTrue(r.progressiveRates.isEmpty());
    }

    @Test
    public void ratesWithTheSameIdHashAlike() throws Exception {
        JSONObject other = rate3("congestion_fixed");
        other.remove("friendly_name");
        other.put("priority", 5);
        // The second rate differs in name and priority but shares id 9, so the set keeps one
        // entry.
        assertEquals(1, new HashSet<>(Arrays.asList(new ParkingRate3(rate3("congestion_fixed")), new ParkingRate3(other))).size());
    }

    /**
     * parker_type, min and valid_dow are null and days is absent, exercising the defaults; the
     * second lot has no id.
     */
    static JSONObject rate2() throws Exception {
        return new JSONObject("{id:4,parker_type:null,name:'Resident',rate_type:'permit',min:null,max:30,base:0,"
                + "rate:500,enabled_from:'a',enabled_to:'b',permit_holder_category_name:'c',valid_dow:null,"
                + "permit_group:{id:7,name:'G',daily_pool_limit:null,currently_used:3,timezone:'UTC',"
                + "parking_lots:[{id:11,name:'A'},{name:'B'}]}}");
    }

    @Test
    public void permitRateReadsGroupAndLots() throws Exception {
        ParkingRate2 r = new ParkingRate2(rate2());
        assertEquals("", r.getParkerType());
        assertEquals(0, r.getMin());
        assertEquals(30, r.getMax());
        assertEquals(0, r.getDays());
        assertEquals(500, r.getRate());
        assertEquals(7, r.getPermitGroupId());
        assertEquals(2, r.getParkingLots().size());
        assertEquals(11, r.getParkingLots().get(0).getId());
        // a lot without an id keeps 0
        assertEquals(0, r.getParkingLots().get(1).getId());
    }

    @Test
    public void permitRateWithLotsSerializes() throws Exception {
        // Writes a permit rate with two lots to bytes and reads it back, so ParkingRate2 and its
        // lot objects must be serializable.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(new ParkingRate2(rate2()));
        ParkingRate2 back = (ParkingRate2) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(11, back.getParkingLots().get(0).getId());
    }

    @Test
    public void permitRateWithoutGroupOrLots() throws Exception {
        JSONObject jo = rate2();
        jo.put("days", 30);
        jo.put("parker_type", "Handicap");
        jo.put("valid_dow", new JSONObject("{id:1,description:'Weekdays',representation:'MTWTF'}"));
        // A null permit_group leaves the group id at 0 and the lot list empty instead of failing.
        jo.put("permit_group", JSONObject.NULL);
        ParkingRate2 r = new ParkingRate2(jo);
        assertEquals(30, r.getDays());
        assertEquals("Handicap", r.getParkerType());
        assertEquals(0, r.getPermitGroupId());
        assertTrue(r.getParkingLots().isEmpty());

        jo = rate2();
        // A null parking_lots inside a present group still keeps the group id 7.
        jo.getJSONObject("permit_group").put("parking_lots", JSONObject.NULL);
        r = new ParkingRate2(jo);
        assertEquals(7, r.getPermitGroupId());
        assertTrue(r.getParkingLots().isEmpty());
    }
}
