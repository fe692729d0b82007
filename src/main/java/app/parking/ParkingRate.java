/*
 * Holds one rate, a price and its minutes, with separate handicap and veteran prices and minutes.
 * The values are read from a server JSON object by a constructor that only code in app.parking can
 * call.
 */
package app.parking;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class ParkingRate implements Serializable {
    int handicapPrice;
    int handicapMinutes;
    int price;
    int minutes;

    int veteranPrice;
    int veteranMinutes;

    ParkingRate(JSONObject item) {
        try {
            // handicap_price, handicap_minutes, price and minutes are required. A missing one
            // prints the exception and leaves that field and those after it at 0.
            this.handicapPrice = item.getInt("handicap_price");
            this.handicapMinutes = item.getInt("handicap_minutes");
            this.price = item.getInt("price");
            this.minutes = item.getInt("minutes");
            this.handicapPrice = item.getInt("handicap_price");
            this.handicapMinutes = item.getInt("handicap_minutes");

            // The veteran values are optional and default to 0 when their keys are absent.
            if (item.has("veteran_price"))
                this.veteranPrice = item.getInt("veteran_price");
            else
                this.veteranPrice = 0;

            if (item.has("veteran_minutes"))
                this.veteranMinutes = item.getInt("veteran_minutes");
            else
                this.veteranMinutes = 0;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getHandicapMinutes() {
        return handicapMinutes;
    }

    public int getHandicapPrice() {
        return handicapPrice;
    }

    public int getMinutes() {
        return minutes;
    }

    public int getPrice() {
        return price;
    }

    public int getVeteranMinutes() {
        return veteranMinutes;
    }

    public int getVeteranPrice() {
        return veteranPrice;
    }
}
