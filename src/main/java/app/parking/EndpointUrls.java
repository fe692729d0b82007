/*
 * Keeps one process-wide table that maps endpoint keys to URL templates, filled for one of four
 * deployment environments and read back by key. selectEnvironment rebuilds the table and getUrl
 * only reads it, so an environment must be selected before any lookup returns a template. Each
 * stored string is a java.util.Formatter pattern. Callers fill its %s, %d and %f placeholders with
 * String.format, and most templates take the tenant subdomain as their first %s. Every selection
 * replaces the earlier contents of the single static map that all callers share.
 */
package app.parking;

import java.util.HashMap;

/**
 * All members are static, so every caller in the process reads and writes the same table,
 * whichever class or thread it runs from.
 */
public class EndpointUrls
{
    /**
     * Each key is an endpoint name such as URL_LOGIN, and each value is the template for the
     * selected environment. The field has package access, so other classes in app.parking can read
     * or change it directly without going through selectEnvironment. HashMap does no locking, so a
     * selection on one thread while another thread calls getUrl needs coordination outside this
     * class.
     */
    static HashMap<String, String> urls;

    /**
     * Runs once when the class is initialized, so urls is never null on the first call to getUrl
     * or selectEnvironment. Before any selection the table is simply empty.
     */
    static
    {
        urls = new HashMap<>();
    }

    /**
     * Returns the raw template with its placeholders still in it, not a finished URL. It returns
     * null if no environment has been selected yet, if the last name matched no branch, or if the
     * selected branch never put that key; URL_EDIT_LICENSE_PLATE, for example, exists only under
     * QUALITY_USA. HashMap matches keys exactly and case-sensitively, unlike the environment name.
     */
    public static String getUrl(String type)
    {
        // Example after selecting PROD_USA: URL_POSSIBLE_RATE_BLOCKS yields a template whose path
        // ends in parking_lots/%d/devices/%d/possible_rates.json. String.format(template, sub, 12,
        // 34) puts sub into the host and turns the path into
        // parking_lots/12/devices/34/possible_rates.json. If a String is passed where %d expects
        // an integer type, String.format throws IllegalFormatConversionException.
        return urls.get(type);
    }

    // Fills the URL table for the given environment; an unknown environment leaves it empty.
    public static void selectEnvironment(String env)
    {
        // Clearing first makes each call a full replacement. Without it, a switch from QUALITY_USA
        // to PROD_USA would keep URL_EDIT_LICENSE_PLATE, which only the QUALITY_USA branch puts.
        // The clear also runs when env then matches no branch. If env is null, equalsIgnoreCase
        // throws NullPointerException after the table has already been emptied.
        urls.clear();
        // Names compare without regard to case, so prod_usa or Prod_Usa both pick this branch.
        // Branches are tried in order and at most one runs. Here the login, logout,
        // forgot-password, admin-registration and nearby-municipalities templates use a fixed
        // portal host, and every other template takes the tenant subdomain as its first %s.
        if (env.equalsIgnoreCase("PROD_USA")) {
            // Has no placeholder, so the string can be used as it is; String.format with no
            // arguments returns it unchanged.
            urls.put("URL_LOGIN", "https://portal.parking-us.example/api/v1/tokens.json");
            // The single %s sits in the path, not in the host, so the one argument fills
            // tokens/%s.json. A value abc, for example, gives tokens/abc.json.
            urls.put("URL_LOGOUT", "https://portal.parking-us.example/api/v1/tokens/%s.json");
            urls.put("URL_ALL_METERS", "https://%s.parking-us.example/api/v1/meters.json");

            urls.put("URL_ALL_KIOSKS", "https://%s.parking-us.example/api/v1/kiosks.json");
            urls.put("URL_METER_GROUPS", "https://%s.parking-us.example/api/v1/meter_groups.json");
            // Arguments are the subdomain, then the two %d values in order: the parking_lots
            // segment first, the devices segment second.
            urls.put("URL_POSSIBLE_RATE_BLOCKS", "https://%s.parking-us.example/api/v1/parking_lots/%d/devices/%d/possible_rates.json");
            urls.put("URL_CURRENT_RATE_BLOCKS", "https://%s.parking-us.example/api/v1/parking_lots/%d/devices/%d/current_rates.json");

            // Arguments go in the order subdomain, latitude, longitude, any_municipality text. %f
            // prints six decimal places in the JVM's default locale, so 43.65 becomes 43.650000.
            // device_limit and include_no_parking_sticks are fixed in the template and no argument
            // can change them.
            urls.put("URL_NEAR_BY_DEVICES", "https://%s.parking-us.example/api/v1/nearby_devices.json?latitude=%f&longitude=%f&any_municipality=%s&device_limit=100&include_no_parking_sticks=false");
            urls.put("URL_AVAILABILITY_LOTS", "https://%s.parking-us.example/api/v1/parking_lots/%d/availability.json");
            urls.put("URL_PURCHASE_PARKING", "https://%s.parking-us.example/api/v1/purchase_parking.json");
            urls.put("URL_AVAILABILITY_METERGROUPS", "https://%s.parking-us.example/api/v1/meter_groups/%d/availability.json");
            urls.put("URL_ACTIVE_SESSIONS", "https://%s.parking-us.example/api/v1/parking_sessions.json");
            // Must be looked up with the LICENCE spelling exactly. URL_GET_LICENSE_PLATES below
            // holds an identical string, so the two keys produce the same URL.
            urls.put("URL_ADD_LICENCE_PLATE", "https://%s.parking-us.example/api/v1/license_plates.json");
            urls.put("URL_STATE_PROVINCES", "https://%s.parking-us.example/api/v1/state_provinces.json");
            // Takes the subdomain and then one integer for the path segment after
            // purchase_parking.
            urls.put("URL_GET_PURCHASE_PARKING_STATUS", "https://%s.parking-us.example/api/v1/purchase_parking/%d.json");

            // Has no placeholder and uses the portal host, so no subdomain goes in, unlike
            // URL_REGISTRATION below.
            urls.put("URL_REGISTRATION_ADMIN", "https://portal.parking-us.example/api/v1/registrations.json") ;
            urls.put("URL_DEPOSIT", "https://%s.parking-us.example/api/v1/deposits.json");
            urls.put("URL_USER_INFORMATION", "https://%s.parking-us.example/api/v1/users/%d.json");
            urls.put("URL_FORGOT_PASSWORD", "https://portal.parking-us.example/users/password/new");
            urls.put("URL_REQUEST_RESET_PASSWORD", "https://%s.parking-us.example/api/v1/tokens/request_password_reset_email.json");
            urls.put("URL_CONFIRM_RESET_PASSWORD","https://%s.parking-us.example/api/v1/tokens/confirm_password_reset.json");

            // summarized=true is part of the template, so the only placeholder to fill is the
            // subdomain.
            urls.put("URL_VIRTUAL_DEVICES", "https://%s.parking-us.example/api/v1/virtual_devices.json?summarized=true");
            urls.put("URL_REGISTRATION", "https://%s.parking-us.example/api/v1/registrations.json");
            // Arguments are the subdomain, the device segment as an integer, then the spot
            // identifier as text. String.format inserts text without URL encoding, so a value that
            // holds spaces, & or # changes the query unless it is already encoded.
            urls.put("URL_SPOT_PARKING_SESSIONS", "https://%s.parking-us.example/api/v1/devices/%d/parking_sessions.json?spot_identifier=%s&include_extended_data=true");
            urls.put("URL_DEVICE_INFORMATION", "https://%s.parking-us.example/api/v1/devices/%d.json");
            urls.put("URL_NEARBY_MUNICIPALITIES", "https://portal.parking-us.example/api/v1/nearby_municipalities/all_municipalities.json");
            // Takes the subdomain and one integer for the parking_sessions segment before
            // end_session.
            urls.put("URL_END_SESSION", "https://%s.parking-us.example/api/v1/parking_sessions/%d/end_session.json");
            urls.put("URL_TRANSACTION_HISTORY", "https://%s.parking-us.example/api/v1/users/%d/email_transaction_history.json");
            urls.put("URL_PUSH_NOTIFICATION_REGISTRATION", "https://%s.parking-us.example/api/v1/push_notifications/register.json");
            // Both query values are plain %s. Like every %s in this table, they are inserted
            // without any URL encoding.
            urls.put("URL_SEARCH_SPOT", "https://%s.parking-us.example/api/v1/devices/find.json?spot_name=%s&any_municipality=%s&include_no_parking_sticks=false");
            urls.put("URL_VALIDATE_CONCIERGE_LP", "https://%s.parking-us.example/api/v1/concierge/parker_validating_ownership.json");
            urls.put("URL_GET_LICENSE_PLATES", "https://%s.parking-us.example/api/v1/license_plates.json");
            urls.put("URL_MESSAGE_SUBSCRIPTIONS", "https://%s.parking-us.example/api/v1/mobile/message_subscription_preferences.json");
            // The query value is %d, so it must be an integer type such as Integer or Long, not
            // text.
            urls.put("URL_ACK_PUSH_NOTIFICATION", "https://%s.parking-us.example/api/v1/push_notifications/ack?mobile_alert_history_id=%d");

            // device_os is fixed to android inside the template, whichever caller formats it.
            urls.put("URL_ELK_LOGGING_KEYS", "https://%s.parking-us.example/api/v1/logs/logging_keys.json?device_os=android");
            urls.put("URL_USER_PREFERENCES","https://%s.parking-us.example/api/v1/user_preferences");

            // Shares its path with the add and get license-plate templates and adds a query.
            // Arguments are subdomain, plate number as text, then territory as an integer.
            urls.put("URL_DELETE_LICENSE_PLATE", "https://%s.parking-us.example/api/v1/license_plates.json?plate_number=%s&territory=%d");
            urls.put("URL_GET_BRAINTREE_CLIENT_TOKEN", "https://%s.parking-us.example/api/v1/payment_gateway/client_token.json");
            urls.put("URL_POST_BRAINTREE_NONCE", "https://%s.parking-us.example/api/v1/payment_gateway/checkout.json");
            urls.put("URL_CONCIERGE_EULA", "https://%s.parking-us.example/api/v1/concierge/eula.json");

            // Needs four arguments in this order: subdomain, spot id as text, plate number as
            // text, payment number as integer. Here spot_id is %s, while most other ids in the
            // table are %d.
            urls.put("URL_FIND_PURCHASE_PARKING_RECORD", "https://%s.parking-us.example/api/v1/purchase_parking/find.json?spot_id=%s&plate_number=%s&payment_number=%d");
            urls.put("URL_VIOLATION_DETAILS", "https://%s.parking-us.example/api/v1/violations/%d.json");
            urls.put("URL_VALIDATE_PARKER_SPACE", "https://%s.parking-us.example/api/v1/validation/space_payment.json");
            urls.put("URL_FAILED_PURCHASE_PARKING", "https://%s.parking-us.example/api/v1/failed_purchase_parking_record.json");
            // Arguments are subdomain, plate number as text, and state_prov_id as an integer.
            urls.put("URL_GET_VEHICLE_TAGS_SESSION", "https://%s.parking-us.example/api/v1/vehicle_tags.json?plate_number=%s&state_prov_id=%d");

            urls.put("URL_PURCHASE_PERMIT", "https://%s.parking-us.example/api/v1/parking_permits.json");
            urls.put("URL_GET_PERMIT_RATES", "https://%s.parking-us.example/api/v1/permit_rates.json?permit_holder_category_from_user=true");
            // include_future=true is fixed in the template, so the only argument is the subdomain.
            urls.put("URL_GET_ACTIVE_PERMITS","https://%s.parking-us.example/api/v1/parking_permits/active_for_user.json?include_future=true");
        }

        else if (env.equalsIgnoreCase("PROD_CAN")) {
            // This branch puts the same key set as PROD_USA, and apart from host names its
            // templates have the same placeholders in the same order. Formatting code can
            // therefore fill any key the same way in either country.
            urls.put("URL_LOGIN", "https://portal.parking-ca.example/api/v1/tokens.json");
            urls.put("URL_LOGOUT", "https://portal.parking-ca.example/api/v1/tokens/%s.json");
            urls.put("URL_ALL_METERS", "https://%s.parking-ca.example/api/v1/meters.json");

            urls.put("URL_ALL_KIOSKS", "https://%s.parking-ca.example/api/v1/kiosks.json");
            urls.put("URL_METER_GROUPS", "https://%s.parking-ca.example/api/v1/meter_groups.json");
            urls.put("URL_POSSIBLE_RATE_BLOCKS", "https://%s.parking-ca.example/api/v1/parking_lots/%d/devices/%d/possible_rates.json");
            urls.put("URL_CURRENT_RATE_BLOCKS", "https://%s.parking-ca.example/api/v1/parking_lots/%d/devices/%d/current_rates.json");

            urls.put("URL_NEAR_BY_DEVICES", "https://%s.parking-ca.example/api/v1/nearby_devices.json?latitude=%f&longitude=%f&any_municipality=%s&device_limit=100&include_no_parking_sticks=false");
            urls.put("URL_AVAILABILITY_LOTS", "https://%s.parking-ca.example/api/v1/parking_lots/%d/availability.json");
            urls.put("URL_PURCHASE_PARKING", "https://%s.parking-ca.example/api/v1/purchase_parking.json");
            urls.put("URL_AVAILABILITY_METERGROUPS", "https://%s.parking-ca.example/api/v1/meter_groups/%d/availability.json");
            urls.put("URL_ACTIVE_SESSIONS", "https://%s.parking-ca.example/api/v1/parking_sessions.json");
            urls.put("URL_ADD_LICENCE_PLATE", "https://%s.parking-ca.example/api/v1/license_plates.json");
            urls.put("URL_STATE_PROVINCES", "https://%s.parking-ca.example/api/v1/state_provinces.json");
            urls.put("URL_GET_PURCHASE_PARKING_STATUS", "https://%s.parking-ca.example/api/v1/purchase_parking/%d.json");

            urls.put("URL_DEPOSIT", "https://%s.parking-ca.example/api/v1/deposits.json");
            urls.put("URL_USER_INFORMATION", "https://%s.parking-ca.example/api/v1/users/%d.json");
            urls.put("URL_FORGOT_PASSWORD", "https://portal.parking-ca.example/users/password/new");
            urls.put("URL_REQUEST_RESET_PASSWORD", "https://%s.parking-ca.example/api/v1/tokens/request_password_reset_email.json");
            urls.put("URL_CONFIRM_RESET_PASSWORD","https://%s.parking-ca.example/api/v1/tokens/confirm_password_reset.json");

            urls.put("URL_VIRTUAL_DEVICES", "https://%s.parking-ca.example/api/v1/virtual_devices.json?summarized=true");
            urls.put("URL_REGISTRATION", "https://%s.parking-ca.example/api/v1/registrations.json");
            urls.put("URL_SPOT_PARKING_SESSIONS", "https://%s.parking-ca.example/api/v1/devices/%d/parking_sessions.json?spot_identifier=%s&include_extended_data=true");
            urls.put("URL_DEVICE_INFORMATION", "https://%s.parking-ca.example/api/v1/devices/%d.json");
            urls.put("URL_NEARBY_MUNICIPALITIES", "https://parking-ca.example/api/v1/nearby_municipalities/all_municipalities.json");
            urls.put("URL_END_SESSION", "https://%s.parking-ca.example/api/v1/parking_sessions/%d/end_session.json");
            urls.put("URL_TRANSACTION_HISTORY", "https://%s.parking-ca.example/api/v1/users/%d/email_transaction_history.json");
            urls.put("URL_PUSH_NOTIFICATION_REGISTRATION", "https://%s.parking-ca.example/api/v1/push_notifications/register.json");
            urls.put("URL_SEARCH_SPOT", "https://%s.parking-ca.example/api/v1/devices/find.json?spot_name=%s&any_municipality=%s&include_no_parking_sticks=false");

            // Its place among the puts has no effect, because HashMap lookup does not depend on
            // insertion order.
            urls.put("URL_REGISTRATION_ADMIN", "https://portal.parking-ca.example/api/v1/registrations.json") ;

            urls.put("URL_VALIDATE_CONCIERGE_LP", "https://%s.parking-ca.example/api/v1/concierge/parker_validating_ownership.json");
            urls.put("URL_GET_LICENSE_PLATES", "https://%s.parking-ca.example/api/v1/license_plates.json");
            urls.put("URL_MESSAGE_SUBSCRIPTIONS", "https://%s.parking-ca.example/api/v1/mobile/message_subscription_preferences.json");
            urls.put("URL_ACK_PUSH_NOTIFICATION", "https://%s.parking-ca.example/api/v1/push_notifications/ack?mobile_alert_history_id=%d");

            urls.put("URL_ELK_LOGGING_KEYS", "https://%s.parking-ca.example/api/v1/logs/logging_keys.json?device_os=android");
            urls.put("URL_USER_PREFERENCES","https://%s.parking-ca.example/api/v1/user_preferences");

            urls.put("URL_DELETE_LICENSE_PLATE", "https://%s.parking-ca.example/api/v1/license_plates.json?plate_number=%s&territory=%d");
            urls.put("URL_GET_BRAINTREE_CLIENT_TOKEN", "https://%s.parking-ca.example/api/v1/payment_gateway/client_token.json");
            urls.put("URL_POST_BRAINTREE_NONCE", "https://%s.parking-ca.example/api/v1/payment_gateway/checkout.json");
            urls.put("URL_CONCIERGE_EULA", "https://%s.parking-ca.example/api/v1/concierge/eula.json");

            urls.put("URL_FIND_PURCHASE_PARKING_RECORD", "https://%s.parking-ca.example/api/v1/purchase_parking/find.json?spot_id=%s&plate_number=%s&payment_number=%d");
            urls.put("URL_VIOLATION_DETAILS", "https://%s.parking-ca.example/api/v1/violations/%d.json");
            urls.put("URL_VALIDATE_PARKER_SPACE", "https://%s.parking-ca.example/api/v1/validation/space_payment.json");

            urls.put("URL_FAILED_PURCHASE_PARKING", "https://%s.parking-ca.example/api/v1/failed_purchase_parking_record.json");
            // As in the other branches, plate_number takes text and state_prov_id takes an integer
            // after the subdomain.
            urls.put("URL_GET_VEHICLE_TAGS_SESSION","https://%s.parking-ca.example/api/v1/vehicle_tags.json?plate_number=%s&state_prov_id=%d");

            urls.put("URL_PURCHASE_PERMIT", "https://%s.parking-ca.example/api/v1/parking_permits.json");
            urls.put("URL_GET_PERMIT_RATES", "https://%s.parking-ca.example/api/v1/permit_rates.json?permit_holder_category_from_user=true");
            urls.put("URL_GET_ACTIVE_PERMITS","https://%s.parking-ca.example/api/v1/parking_permits/active_for_user.json?include_future=true");
        }

        else if (env.equalsIgnoreCase("STAGING_USA")) {
            // Staging puts the same key set as the production branches. Each per-tenant template
            // starts with %s before the staging host, so the subdomain is still the first
            // argument.
            urls.put("URL_LOGIN", "https://staging.parking-test.example/api/v1/tokens.json");
            urls.put("URL_LOGOUT", "https://staging.parking-test.example/api/v1/tokens/%s.json");
            urls.put("URL_ALL_METERS", "https://%s.staging.parking-test.example/api/v1/meters.json");

            urls.put("URL_ALL_KIOSKS", "https://%s.staging.parking-test.example/api/v1/kiosks.json");
            urls.put("URL_METER_GROUPS", "https://%s.staging.parking-test.example/api/v1/meter_groups.json");
            urls.put("URL_POSSIBLE_RATE_BLOCKS", "https://%s.staging.parking-test.example/api/v1/parking_lots/%d/devices/%d/possible_rates.json");
            urls.put("URL_CURRENT_RATE_BLOCKS", "https://%s.staging.parking-test.example/api/v1/parking_lots/%d/devices/%d/current_rates.json");

            urls.put("URL_NEAR_BY_DEVICES", "https://%s.staging.parking-test.example/api/v1/nearby_devices.json?latitude=%f&longitude=%f&any_municipality=%s&device_limit=100&include_no_parking_sticks=false");
            urls.put("URL_AVAILABILITY_LOTS", "https://%s.staging.parking-test.example/api/v1/parking_lots/%d/availability.json");
            urls.put("URL_PURCHASE_PARKING", "https://%s.staging.parking-test.example/api/v1/purchase_parking.json");
            urls.put("URL_AVAILABILITY_METERGROUPS", "https://%s.staging.parking-test.example/api/v1/meter_groups/%d/availability.json");
            urls.put("URL_ACTIVE_SESSIONS", "https://%s.staging.parking-test.example/api/v1/parking_sessions.json");
            urls.put("URL_ADD_LICENCE_PLATE", "https://%s.staging.parking-test.example/api/v1/license_plates.json");
            urls.put("URL_STATE_PROVINCES", "https://%s.staging.parking-test.example/api/v1/state_provinces.json");
            urls.put("URL_GET_PURCHASE_PARKING_STATUS", "https://%s.staging.parking-test.example/api/v1/purchase_parking/%d.json");

            urls.put("URL_DEPOSIT", "https://%s.staging.parking-test.example/api/v1/deposits.json");
            urls.put("URL_USER_INFORMATION", "https://%s.staging.parking-test.example/api/v1/users/%d.json");
            urls.put("URL_FORGOT_PASSWORD", "https://staging.parking-test.example/users/password/new");
            // Unlike the production branches, this template and the confirm-reset one below have
            // no %s host placeholder. String.format ignores surplus arguments, so a caller that
            // passes a subdomain gets this fixed string back unchanged.
            urls.put("URL_REQUEST_RESET_PASSWORD", "https://staging.parking-test.example/api/v1/tokens/request_password_reset_email.json");
            urls.put("URL_CONFIRM_RESET_PASSWORD","https://staging.parking-test.example/api/v1/tokens/confirm_password_reset.json");

            urls.put("URL_VIRTUAL_DEVICES", "https://%s.staging.parking-test.example/api/v1/virtual_devices.json?summarized=true");
            urls.put("URL_REGISTRATION", "https://%s.staging.parking-test.example/api/v1/registrations.json");
            urls.put("URL_SPOT_PARKING_SESSIONS", "https://%s.staging.parking-test.example/api/v1/devices/%d/parking_sessions.json?spot_identifier=%s&include_extended_data=true");
            urls.put("URL_DEVICE_INFORMATION", "https://%s.staging.parking-test.example/api/v1/devices/%d.json");
            urls.put("URL_NEARBY_MUNICIPALITIES", "https://staging.parking-test.example/api/v1/nearby_municipalities/all_municipalities.json");
            urls.put("URL_END_SESSION", "https://%s.staging.parking-test.example/api/v1/parking_sessions/%d/end_session.json");
            urls.put("URL_TRANSACTION_HISTORY", "https://%s.staging.parking-test.example/api/v1/users/%d/email_transaction_history.json");
            urls.put("URL_PUSH_NOTIFICATION_REGISTRATION", "https://%s.staging.parking-test.example/api/v1/push_notifications/register.json");
            urls.put("URL_SEARCH_SPOT", "https://%s.staging.parking-test.example/api/v1/devices/find.json?spot_name=%s&any_municipality=%s&include_no_parking_sticks=false");
            // Uses a portal host with no placeholder, so it needs no arguments; the staging login
            // templates above use a different fixed host.
            urls.put("URL_REGISTRATION_ADMIN", "https://portal.staging.parking-test.example/api/v1/registrations.json") ;

            urls.put("URL_VALIDATE_CONCIERGE_LP", "https://%s.staging.parking-test.example/api/v1/concierge/parker_validating_ownership.json");
            urls.put("URL_GET_LICENSE_PLATES", "https://%s.staging.parking-test.example/api/v1/license_plates.json");
            urls.put("URL_MESSAGE_SUBSCRIPTIONS", "https://%s.staging.parking-test.example/api/v1/mobile/message_subscription_preferences.json");
            urls.put("URL_ACK_PUSH_NOTIFICATION", "https://%s.staging.parking-test.example/api/v1/push_notifications/ack?mobile_alert_history_id=%d");

            urls.put("URL_ELK_LOGGING_KEYS", "https://%s.staging.parking-test.example/api/v1/logs/logging_keys.json?device_os=android");
            urls.put("URL_USER_PREFERENCES","https://%s.staging.parking-test.example/api/v1/user_preferences");

            urls.put("URL_DELETE_LICENSE_PLATE", "https://%s.staging.parking-test.example/api/v1/license_plates.json?plate_number=%s&territory=%d");
            urls.put("URL_GET_BRAINTREE_CLIENT_TOKEN", "https://%s.staging.parking-test.example/api/v1/payment_gateway/client_token.json");
            urls.put("URL_POST_BRAINTREE_NONCE", "https://%s.staging.parking-test.example/api/v1/payment_gateway/checkout.json");
            urls.put("URL_CONCIERGE_EULA", "https://%s.staging.parking-test.example/api/v1/concierge/eula.json");

            urls.put("URL_FIND_PURCHASE_PARKING_RECORD", "https://%s.staging.parking-test.example/api/v1/purchase_parking/find.json?spot_id=%s&plate_number=%s&payment_number=%d");
            urls.put("URL_VIOLATION_DETAILS", "https://%s.staging.parking-test.example/api/v1/violations/%d.json");
            urls.put("URL_VALIDATE_PARKER_SPACE", "https://%s.staging.parking-test.example/api/v1/validation/space_payment.json");
            urls.put("URL_FAILED_PURCHASE_PARKING", "https://%s.staging.parking-test.example/api/v1/failed_purchase_parking_record.json");
            urls.put("URL_GET_VEHICLE_TAGS_SESSION", "https://%s.staging.parking-test.example/api/v1/vehicle_tags.json?plate_number=%s&state_prov_id=%d");

            urls.put("URL_PURCHASE_PERMIT", "https://%s.staging.parking-test.example/api/v1/parking_permits.json");
            urls.put("URL_GET_PERMIT_RATES", "https://%s.staging.parking-test.example/api/v1/permit_rates.json?permit_holder_category_from_user=true");
            urls.put("URL_GET_ACTIVE_PERMITS","https://%s.staging.parking-test.example/api/v1/parking_permits/active_for_user.json?include_future=true");
            }

        else if (env.equalsIgnoreCase("QUALITY_USA")) {
            // QUALITY_USA puts every key the other three branches put, plus
            // URL_EDIT_LICENSE_PLATE, which no other branch defines. Any caller that uses that key
            // gets null under every other environment.
            urls.put("URL_LOGIN", "https://quality.parking-test.example/api/v1/tokens.json");
            urls.put("URL_LOGOUT", "https://quality.parking-test.example/api/v1/tokens/%s.json");
            urls.put("URL_ALL_METERS", "https://%s.quality.parking-test.example/api/v1/meters.json");

            urls.put("URL_ALL_KIOSKS", "https://%s.quality.parking-test.example/api/v1/kiosks.json");
            urls.put("URL_METER_GROUPS", "https://%s.quality.parking-test.example/api/v1/meter_groups.json");
            urls.put("URL_POSSIBLE_RATE_BLOCKS", "https://%s.quality.parking-test.example/api/v1/parking_lots/%d/devices/%d/possible_rates.json");
            urls.put("URL_CURRENT_RATE_BLOCKS", "https://%s.quality.parking-test.example/api/v1/parking_lots/%d/devices/%d/current_rates.json");

            urls.put("URL_NEAR_BY_DEVICES", "https://%s.quality.parking-test.example/api/v1/nearby_devices.json?latitude=%f&longitude=%f&any_municipality=%s&device_limit=100&include_no_parking_sticks=false");
            urls.put("URL_AVAILABILITY_LOTS", "https://%s.quality.parking-test.example/api/v1/parking_lots/%d/availability.json");
            urls.put("URL_PURCHASE_PARKING", "https://%s.quality.parking-test.example/api/v1/purchase_parking.json");
            urls.put("URL_AVAILABILITY_METERGROUPS", "https://%s.quality.parking-test.example/api/v1/meter_groups/%d/availability.json");
            urls.put("URL_ACTIVE_SESSIONS", "https://%s.quality.parking-test.example/api/v1/parking_sessions.json");
            urls.put("URL_ADD_LICENCE_PLATE", "https://%s.quality.parking-test.example/api/v1/license_plates.json");
            urls.put("URL_STATE_PROVINCES", "https://%s.quality.parking-test.example/api/v1/state_provinces.json");
            urls.put("URL_GET_PURCHASE_PARKING_STATUS", "https://%s.quality.parking-test.example/api/v1/purchase_parking/%d.json");

            urls.put("URL_DEPOSIT", "https://%s.quality.parking-test.example/api/v1/deposits.json");
            urls.put("URL_USER_INFORMATION", "https://%s.quality.parking-test.example/api/v1/users/%d.json");
            urls.put("URL_FORGOT_PASSWORD", "https://portal.quality.parking-test.example/users/password/new");
            urls.put("URL_EDIT_LICENSE_PLATE", "https://portal.quality.parking-test.example/users/password/new");
            urls.put("URL_REQUEST_RESET_PASSWORD", "https://%s.quality.parking-test.example/api/v1/tokens/request_password_reset_email.json");
            urls.put("URL_CONFIRM_RESET_PASSWORD","https://%s.quality.parking-test.example/api/v1/tokens/confirm_password_reset.json");

            urls.put("URL_VIRTUAL_DEVICES", "https://%s.quality.parking-test.example/api/v1/virtual_devices.json?summarized=true");
            urls.put("URL_REGISTRATION", "https://%s.quality.parking-test.example/api/v1/registrations.json");
            urls.put("URL_SPOT_PARKING_SESSIONS", "https://%s.quality.parking-test.example/api/v1/devices/%d/parking_sessions.json?spot_identifier=%s&include_extended_data=true");
            urls.put("URL_DEVICE_INFORMATION", "https://%s.quality.parking-test.example/api/v1/devices/%d.json");
            urls.put("URL_NEARBY_MUNICIPALITIES", "https://quality.parking-test.example/api/v1/nearby_municipalities/all_municipalities.json");
            urls.put("URL_END_SESSION", "https://%s.quality.parking-test.example/api/v1/parking_sessions/%d/end_session.json");
            urls.put("URL_TRANSACTION_HISTORY", "https://%s.quality.parking-test.example/api/v1/users/%d/email_transaction_history.json");
            urls.put("URL_PUSH_NOTIFICATION_REGISTRATION", "https://%s.quality.parking-test.example/api/v1/push_notifications/register.json");
            // Like the other branches, spot_name and any_municipality are text placeholders filled
            // after the subdomain, with include_no_parking_sticks fixed.
            urls.put("URL_SEARCH_SPOT", "https://%s.quality.parking-test.example/api/v1/devices/find.json?spot_name=%s&any_municipality=%s&include_no_parking_sticks=false");
            urls.put("URL_REGISTRATION_ADMIN", "https://portal.quality.parking-test.example/api/v1/registrations.json") ;

            urls.put("URL_VALIDATE_CONCIERGE_LP", "https://%s.quality.parking-test.example/api/v1/concierge/parker_validating_ownership.json");
            urls.put("URL_GET_LICENSE_PLATES", "https://%s.quality.parking-test.example/api/v1/license_plates.json");
            urls.put("URL_MESSAGE_SUBSCRIPTIONS", "https://%s.quality.parking-test.example/api/v1/mobile/message_subscription_preferences.json");
            urls.put("URL_ACK_PUSH_NOTIFICATION", "https://%s.quality.parking-test.example/api/v1/push_notifications/ack?mobile_alert_history_id=%d");

            urls.put("URL_ELK_LOGGING_KEYS", "https://%s.quality.parking-test.example/api/v1/logs/logging_keys.json?device_os=android");
            urls.put("URL_USER_PREFERENCES","https://%s.quality.parking-test.example/api/v1/user_preferences");

            urls.put("URL_DELETE_LICENSE_PLATE", "https://%s.quality.parking-test.example/api/v1/license_plates.json?plate_number=%s&territory=%d");
            urls.put("URL_GET_BRAINTREE_CLIENT_TOKEN", "https://%s.quality.parking-test.example/api/v1/payment_gateway/client_token.json");
            urls.put("URL_POST_BRAINTREE_NONCE", "https://%s.quality.parking-test.example/api/v1/payment_gateway/checkout.json");
            urls.put("URL_CONCIERGE_EULA", "https://%s.quality.parking-test.example/api/v1/concierge/eula.json");

            urls.put("URL_FIND_PURCHASE_PARKING_RECORD", "https://%s.quality.parking-test.example/api/v1/purchase_parking/find.json?spot_id=%s&plate_number=%s&payment_number=%d");
            urls.put("URL_VIOLATION_DETAILS", "https://%s.quality.parking-test.example/api/v1/violations/%d.json");
            urls.put("URL_VALIDATE_PARKER_SPACE", "https://%s.quality.parking-test.example/api/v1/validation/space_payment.json");
            urls.put("URL_FAILED_PURCHASE_PARKING", "https://%s.quality.parking-test.example/api/v1/failed_purchase_parking_record.json");
            // Takes the same argument types and order as the other branches: subdomain, plate
            // number text, state or province id as an integer.
            urls.put("URL_GET_VEHICLE_TAGS_SESSION", "https://%s.quality.parking-test.example/api/v1/vehicle_tags.json?plate_number=%s&state_prov_id=%d");

            urls.put("URL_PURCHASE_PERMIT", "https://%s.quality.parking-test.example/api/v1/parking_permits.json");
            urls.put("URL_GET_PERMIT_RATES", "https://%s.quality.parking-test.example/api/v1/permit_rates.json?permit_holder_category_from_user=true");
            // Adding a new key means adding a put to each branch that should offer it; in any
            // branch without that put, getUrl returns null for the key.
            urls.put("URL_GET_ACTIVE_PERMITS","https://%s.quality.parking-test.example/api/v1/parking_permits/active_for_user.json?include_future=true");

        }
    }
}
