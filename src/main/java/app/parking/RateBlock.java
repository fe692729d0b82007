package app.parking;

import h.a.b_2;
import h.a.c_2;
import java.io.Serializable;

/**
 * One rate block. Only rate, base and max are kept. The other values are read, so a missing id,
 * min or name stops the parse at that point.
 */
public class RateBlock implements Serializable {
        int rate;
        int base;
        int max;

        RateBlock() {
        }

        RateBlock(c_2 info) {
            try {
                int id = info.e( "id");
                int min = info.e( "min");
                max = info.e( "max");
                rate = info.e( "rate");
                base = info.e( "base");
                String name = info.i( "name");


            } catch (b_2 e) {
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
