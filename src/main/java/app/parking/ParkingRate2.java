package app.parking;

import h.a.a_2;
import h.a.b_2;
import h.a.c_2;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Parking rate parsed from JSON. Nullable keys are checked as the literal string "null" before
 * they are read as int, so an absent value leaves the field at its default of 0 or "".
 */
public class ParkingRate2 implements Serializable {
    int id;
    String parkerType = "";
    String name;
    String rateType;
    int min;
    int max;
    int rate;         int days;
    int permitGroupId;

    ArrayList<ParkingLot> parkingLots = new ArrayList<>();

    /**
     * An inner, non-static class, so every ParkingLot holds a reference to its enclosing
     * ParkingRate2. Only the lot id is kept.
     */
    public class ParkingLot {
        int id;
        public ParkingLot(c_2 object) {
            try {
                id = object.e( "id");
                String name = object.i("name");
            }
            catch (b_2 e) {
                e.printStackTrace();
            }
        }

        public int getId() {
            return id;
        }
    }

    public ParkingRate2() {
    }

    public ParkingRate2(c_2 rate) {
        try {
            id = rate.e( "id");
            if (!rate.y( "parker_type").equalsIgnoreCase("null")) {
                parkerType = rate.i( "parker_type");
            }
            name = rate.i( "name");
            rateType = rate.i( "rate_type");

            if (!rate.y( "min").equalsIgnoreCase("null")) {
                min = rate.e( "min");
            }
            if (!rate.y( "max").equalsIgnoreCase("null")) {
                max = rate.e( "max");
            }
            // base is read but not stored. It must still be present, or the parse stops at this
            // line.
            int base = rate.e( "base");
            this.rate = rate.e( "rate");

            // The presence check comes first, so a missing days key gives 0 instead of an
            // exception.
            if (rate.j( "days") && !rate.y( "days").equalsIgnoreCase("null")) {
                days = rate.e( "days");
            }
            else {
                days = 0;
            }

            String enabledFrom = rate.i( "enabled_from");
            String enabledTo = rate.i( "enabled_to");
            String holderName = rate.i( "permit_holder_category_name");

            c_2 validDow = rate.g( "valid_dow");
            int validDowId;
            String validDowDescription;
            String validDowRepresentaiton;
            // The valid_dow values are read into locals only. A null object skips them.
            if (validDow != null) {
                validDowId = validDow.e("id");
                validDowDescription = validDow.i("description");
                validDowRepresentaiton = validDow.i("representation");
            }



            c_2 permtiGroup = rate.g( "permit_group");
            if (permtiGroup != null){

                if (!permtiGroup.y( "id").equalsIgnoreCase("null")) {
                    permitGroupId = permtiGroup.e( "id");
                }

                if (!permtiGroup.y( "name").equalsIgnoreCase("null")) {
                    String groupName = permtiGroup.i( "name");
                }
                if (!permtiGroup.y( "daily_pool_limit").equalsIgnoreCase("null")) {
                    int dailyLimit = permtiGroup.e( "daily_pool_limit");
                }

                if (!permtiGroup.y( "currently_used").equalsIgnoreCase("null")) {
                    int currentlyUsed = permtiGroup.e( "currently_used"); }

                if (!permtiGroup.y( "timezone").equalsIgnoreCase("null")) {
                    String timezone = permtiGroup.i( "timezone");
                }

                // Each lot object is appended in order. A failure inside a single lot is caught in
                // the lot's own constructor, which leaves that lot's id at 0.
                if (!permtiGroup.y( "parking_lots").equalsIgnoreCase("null")) {
                    a_2 parkingLots = permtiGroup.f("parking_lots");
                    if (parkingLots != null && parkingLots.i() > 0) {
                        for (int n = 0; n < parkingLots.i(); n++) {
                            c_2 singleParkingLot = parkingLots.e(n);
                            this.parkingLots.add(new ParkingLot(singleParkingLot));
                        }
                    }
                }

            }

        } catch (b_2 e) {
            e.printStackTrace();
        }
    }


    public int getDays() {
        return days;
    }

    public int getId() {
        return id;
    }

    public String getParkerType() {
        return parkerType;
    }

    public ArrayList<ParkingLot> getParkingLots() {
        return parkingLots;
    }

    public int getPermitGroupId() {
        return permitGroupId;
    }

    public int getRate() {
        return rate;
    }

    public String getName() {
        return name;
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    public String getRateType() {
        return rateType;
    }
}
