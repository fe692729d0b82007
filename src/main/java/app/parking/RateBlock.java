/*
 * Holds rate, base and max from one rate-block JSON object parsed in a single try block. All six
 * keys are required, in the order they are read. A missing id or min leaves all three at 0, and a
 * later failure keeps only the fields read before it.
 */
package app.parking;

import org.json.JSONException;
import org.json.JSONObject;
import java.io.Serializable;

public class RateBlock implements Serializable {
        int rate;
        int base;
        int max;

        RateBlock() {
        }

        RateBlock(JSONObject info) {
            try {
                int id = info.getInt( "id");
                int min = info.getInt( "min");
                max = info.getInt( "max");
                rate = info.getInt( "rate");
                base = info.getInt( "base");
                String name = info.getString( "name");


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public int getBase() {
            return base;
        }

        public int getMax() {
            return max;
        }

        public int getRate() {
            return rate;
        }

}
