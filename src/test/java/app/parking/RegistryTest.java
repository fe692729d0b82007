package app.parking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class RegistryTest {

    @Test
    public void selectEnvironmentReplacesTheUrlTable() {
        EndpointUrls.selectEnvironment("prod_usa");
        assertEquals("https://portal.parking-us.example/api/v1/tokens.json", EndpointUrls.getUrl("URL_LOGIN"));
        assertEquals("https://town.parking-us.example/api/v1/parking_lots/3/devices/4/possible_rates.json",
                String.format(EndpointUrls.getUrl("URL_POSSIBLE_RATE_BLOCKS"), "town", 3, 4));

        EndpointUrls.selectEnvironment("PROD_CAN");
        assertEquals("https://portal.parking-ca.example/api/v1/tokens.json", EndpointUrls.getUrl("URL_LOGIN"));
        assertNull(EndpointUrls.getUrl("URL_CONFIRM_RESET_PASSWORD"));

        EndpointUrls.selectEnvironment("QUALITY_USA");
        assertTrue(EndpointUrls.getUrl("URL_EDIT_LICENSE_PLATE") != null);

        EndpointUrls.selectEnvironment("nowhere");
        assertNull(EndpointUrls.getUrl("URL_LOGIN"));
    }

    @Test
    public void loadLocationsReplacesTheRegistry() {
        LocationRegistry.loadLocations("prod_usa");
        // PROD_USA also lists the three Canadian locations
        assertEquals(10, LocationRegistry.listLocations().size());
        assertEquals("PROD_CAN", LocationRegistry.getLocation("155 Queens Quay, Toronto").getEnvironment());
        assertEquals("hartford", LocationRegistry.getLocation("Hartford, CT").getSubdomain());

        LocationRegistry.loadLocations("STAGING_USA");
        assertEquals(8, LocationRegistry.listLocations().size());
        assertNull(LocationRegistry.getLocation("Hartford, CT"));

        LocationRegistry.loadLocations("QUALITY_USA");
        assertEquals(5, LocationRegistry.listLocations().size());

        LocationRegistry.loadLocations("nowhere");
        assertTrue(LocationRegistry.listLocations().isEmpty());

        LocationRegistry.loadLocations("QUALITY_USA");
        try {
            LocationRegistry.loadLocations(null);
            fail();
        } catch (NullPointerException expected) {
            assertTrue(LocationRegistry.listLocations().isEmpty());
        }
    }
}
