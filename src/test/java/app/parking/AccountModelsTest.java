/*
 * Parses JSON into UserAccount, NotificationSettings and PermitInfo and checks the values produced
 * for missing, null or malformed fields. It also checks that switching EndpointUrls to the
 * Canadian environment keeps the same endpoint keys. account() adds the extra fields to a fixed
 * set of user fields, so each case varies only parker type, permit, SMS, phone and roles.
 */
package app.parking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AccountModelsTest {

    /**
     * org.json accepts unquoted keys and single-quoted strings, which keeps these literals short.
     */
    private static UserAccount account(String extra) throws Exception {
        return new UserAccount(new JSONObject("{user:{id:8,first_name:'Ann',last_name:'Lee',"
                + "current_parking_account_balance:250,concierge_enrolled:false,concierge_enrolled_at:null,"
                + "concierge_de_enrolled_at:null," + extra + "}}"));
    }

    @Test
    public void userAccountHandicapPermitSmsAndRoles() throws Exception {
        // A handicap parker keeps the permit id, and the role name is the first role's, "admin".
        UserAccount u = account("parker_type:'handicap',handicap_permit_id:'HP-1',"
                + "send_sms_as_backup_for_push_notification:true,phone_number:'5551234',roles:[{name:'admin'},{name:'x'}]");
        assertEquals("HP-1", u.getHandicapPermitId());
        assertTrue(u.isSmsBackup());
        assertEquals("5551234", u.getPhoneNumber());
        assertEquals("admin", u.getRoleName());

        // For a Regular parker the permit id is null even though it was sent; a null SMS flag
        // reads false, and the phone and the empty roles both read "".
        u = account("parker_type:'Regular',handicap_permit_id:'HP-1',"
                + "send_sms_as_backup_for_push_notification:null,phone_number:'5551234',roles:[]");
        assertNull(u.getHandicapPermitId());
        assertFalse(u.isSmsBackup());
        assertEquals("", u.getPhoneNumber());
        assertEquals("", u.getRoleName());

        // Without a roles key the role name is still "", and the balance of 250 comes from the
        // fixed fields.
        u = account("parker_type:'Regular',send_sms_as_backup_for_push_notification:false,phone_number:null");
        assertEquals("", u.getPhoneNumber());
        assertEquals("", u.getRoleName());
        assertEquals(250, u.getBalance());
    }

    @Test
    public void canadianEnvironmentHasEveryUsEndpoint() {
        // EndpointUrls holds static state, so the test switches back to PROD_USA at the end for
        // the tests that follow.
        EndpointUrls.selectEnvironment("PROD_USA");
        Set<String> usKeys = new HashSet<>(EndpointUrls.urls.keySet());
        EndpointUrls.selectEnvironment("PROD_CAN");
        assertEquals(usKeys, EndpointUrls.urls.keySet());
        // format puts the subdomain "via" in place of %s in the Canadian URL.
        assertEquals("https://via.parking-ca.example/api/v1/tokens/confirm_password_reset.json",
                String.format(EndpointUrls.getUrl("URL_CONFIRM_RESET_PASSWORD"), "via"));
        EndpointUrls.selectEnvironment("PROD_USA");
    }

    @Test
    public void notificationSettingsNullChannelsAndBadGroup() throws Exception {
        // Trace: app true; text null reads false; warning carries only email; info is the string
        // 'off', so parsing stops there and initial_purchase's app true is never read.
        NotificationSettings n = new NotificationSettings(new JSONObject(
                "{notification:{app:true,text:null,email:false},warning:{email:true},"
                        + "info:'off',initial_purchase:{app:true}}"));
        assertTrue(n.isNotificationApp());
        assertFalse(n.isNotificationText());
        assertTrue(n.isWarningEmail());
        assertFalse(n.isWarningApp());
        // a non-object group ends the parse there
        assertFalse(n.isInfoApp());
        assertFalse(n.isInitialPurchaseApp());
        assertFalse(n.isSubsequentPurchaseApp());
    }

    @Test
    public void permitInfoSkipsIncompletePlatesAndNeedsRequiredKeys() throws Exception {
        // The second plate has no country_code and is skipped, which leaves one plate with state
        // id 3.
        String json = "{permit_group_id:2,permit_type:'resident',valid_from:'2024-01-01',valid_to:'2024-12-31',"
                + "permit_plates:[{plate:'AB1',country_code:3},{plate:'NOCC'}]}";
        PermitInfo p = new PermitInfo(new JSONObject(json));
        assertEquals("2024-12-31", p.getValidTo());
        assertEquals(1, p.plates.size());
        assertEquals("AB1", p.plates.get(0).getPlateNumber());
        assertEquals(3, p.plates.get(0).getStateProvId());

        // Without permit_type the constructor leaves valid_from null and the plates empty.
        JSONObject noType = new JSONObject(json);
        noType.remove("permit_type");
        p = new PermitInfo(noType);
        assertNull(p.getValidFrom());
        assertTrue(p.plates.isEmpty());
    }
}
