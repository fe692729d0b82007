/*
 * Runs a screen for buying a parking permit. The user picks a municipality, then a lot, then a
 * licence plate and a permit rate, then either a count of hours or minutes or a start date, and
 * finally confirms and pays. The host activity is cast to LotPaymentListener in onAttach, and
 * requests leave through it, while public methods such as showMunicipalities, setLots,
 * onPermitsLoaded, parseParkingPermits and setClientToken take results back in. Shared fields such
 * as selectedLot, selectedPlate, selectedPermit, validFrom, validTo, parkingFee and convenienceFee
 * collect the choices, and submitPermitRequest turns them into a JSON request. The card drop-in is
 * started from setClientToken, and only after the confirmation dialog has set payRequested.
 */
package com.tortavo.consumer.mpsconsumer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.braintreepayments.api.dropin.DropInRequest;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import app.parking.ConciergeVehicle;
import app.parking.DateUtils;
import app.parking.StateProvince;
import app.parking.MeterSpot;
import app.parking.ParkingLocation;
import app.parking.ParkingRate2;
import app.parking.PermitInfo;
import app.parking.Site;
import app.storage.ConsumerDbHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the date picker's OnDateSetListener so that onDateSet receives the day chosen for a
 * daily permit.
 */
public class LotPaymentFragment extends Fragment implements DatePickerDialog.OnDateSetListener{
    String TAG = LotPaymentFragment.class.getSimpleName();
    TextView networkErrorView;
    Spinner licencePlateSpinner, permitSpinner,hoursSpinner;
    Button purchaseButton;
    TextView rateText,lotIdView,municipalityNameView;
    TextView timeSelectionText;
    ImageView addPlateButton,datePickerButton;
    /**
     * loadLicencePlates rebuilds this list and licencePlates together, so index i here is the
     * plate number of licencePlates[i], and a plate spinner position indexes licencePlates
     * directly.
     */
    ArrayList<String> plateNames = new ArrayList<>();
    ArrayList<ConciergeVehicle> licencePlates = new ArrayList<>();
    ArrayList<StateProvince> states = new ArrayList<>();
    /**
     * The add-plate dialog writes the last typed plate and the chosen state id into these two
     * fields before it checks for duplicates.
     */
    String licencePlate = null;
    int stateId = 0;
    Dialog pendingDialog = null;
    /**
     * Keeps this placeholder text until a municipality is picked, and showLotSelection compares
     * against the exact text to decide whether to ask for municipalities first.
     */
    String municipalityName = "Select Municipality";
    String lotName;
    /**
     * Set in onPermitsLoaded from one of the two fees it receives, and added to parkingFee in
     * getTotalFee and in the confirmation total.
     */
    int convenienceFee = 0;
    ArrayList<ParkingLocation> lots = new ArrayList<>();
    /**
     * The permit's validity window, set by the hours spinner listener or by onDateSet and sent by
     * submitPermitRequest. It stays null until one of those has run.
     */
    Calendar validFrom, validTo;
    int parkingFee;
    /**
     * Copied from a purchased spot by selectExistingPermit and set back to 1 and "" by
     * resetPlateSelection, then read by onPermitsLoaded to choose the fee and to block purchase of
     * a Days unit.
     */
    int durationCount = 1;
    String durationUnit = "";
    String selectedTimeText;
    DatePickerDialog datePicker;
    Dialog municipalityDialog = null;
    /**
     * Today's year, month (0-based) and day at view creation, used as the date picker's first
     * shown day.
     */
    int pickerYear, pickerMonth, pickerDay;
    /**
     * Existing permits filled by parseParkingPermits, whose days markPermitDates highlights before
     * a daily permit's date is picked.
     */
    ArrayList<PermitInfo> parkingPermits = new ArrayList<>();
    Calendar todayCalendar = Calendar.getInstance();
    TextView durationLabel;
    /**
     * Orders permits by their validTo strings compared as plain text, so the order is by time only
     * when those strings sort that way, as ISO-style timestamps do.
     */
    private static Comparator<PermitInfo> permitComparator =
            new Comparator<PermitInfo>() {

                public int compare(PermitInfo pr1, PermitInfo pr2) {

                    String validTo1 = pr1.getValidTo();
                    String validTo2 = pr2.getValidTo();

                    //ascending order
                    return validTo1.compareTo(validTo2);
                }

            };

    /**
     * Sorts states A to Z ignoring case by comparing upper-cased names, so "ohio" and "Ohio"
     * compare equal.
     */
    private static Comparator<StateProvince> nameComparator =
            new Comparator<StateProvince>() {

                public int compare(StateProvince loc1, StateProvince loc2) {

                    String name1 = loc1.getName().toUpperCase();
                    String name2 = loc2.getName().toUpperCase();

                    //ascending order
                    return name1.compareTo(name2);
                }

            };

    RelativeLayout durationLayout;
    private LotListAdapter lotAdapter;
    Dialog lotSearchDialog;
    LotPaymentListener listener;
    ConsumerDbHelper dataStore;
    ConciergeVehicle selectedPlate;
    /**
     * Loaded from shared preferences in setMunicipalityName. When no lot is selected, a plate
     * change reaches listener.onPlateSelected only while this is true.
     */
    Boolean isPayByPlate = false;
    ParkingLocation selectedLot;
    /**
     * The permit rates of the selected lot. Permit spinner position n > 0 maps to rateBlocks[n-1]
     * because position 0 holds the placeholder label.
     */
    ArrayList<ParkingRate2> rateBlocks = new ArrayList<>();
    LinearLayout permitLayout,timeLayout;
    ArrayList<String> permitLabels = new ArrayList<>();
    /**
     * Backs the hours spinner directly, so a spinner position is an index into this list.
     */
    ArrayList<Integer> hourOptions = new ArrayList<>();
    ArrayList<String> daysOptions = new ArrayList<>();
    /**
     * Set to the first rate when permits are shown, then to the user's choice. Fees, validity and
     * the request's permit ids all come from it.
     */
    ParkingRate2 selectedPermit;
    Boolean purchaseConfirmed;

    /**
     * Card payment needs both flags: tokenReceived is set by setClientToken and payRequested by
     * the confirmation dialog when the fee is above zero.
     */
    boolean tokenReceived = false;
    boolean payRequested = false;
    DropInRequest dropInRequest;
    String clientToken;

    /**
     * Callbacks the host activity must implement, or onAttach throws. Loading, adding plates and
     * submitting leave the fragment only through these methods.
     */
    public interface LotPaymentListener {
        void addLicencePlate(String licNum, int stateId);
        void requestMunicipalities();
        void onMunicipalitySelected(String subdomain);
        void requestLotPermits(int meterGroupId, int meterId, String subdomain);
        void onPlateSelected(ConciergeVehicle plate);
        void onStatusDialogDismissed();
        void onPayByCard();
        void submitPermit(JSONObject request, String subdomain);
    }

    public LotPaymentFragment() {
        // Required empty public constructor
    }

    /**
     * Shows a dialog for a new plate, with a text field and a state spinner filled from the local
     * database sorted by name. Add rejects an empty plate, a missing state, and a plate-and-state
     * pair already in licencePlates; otherwise it passes the pair to listener.addLicencePlate.
     * This dialog does not add to licencePlates itself.
     */
    private void showAddLicencePlateDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.dialog_add_licence_plate);
        // Back presses and outside taps do nothing, so the dialog closes only through Close or a
        // successful Add, and both clear the fields first.
        dialog.setCancelable(false);
        final EditText edtLicPlate = (EditText)dialog.findViewById(R.id.edtTextNewLicence);
        final Spinner spinnerState = (Spinner)dialog.findViewById(R.id.spinnerStates);
        Button addLicPlate = (Button) dialog.findViewById(R.id.btnAdd);
        Button cancelDialog = (Button) dialog.findViewById(R.id.btnClose);
        addLicPlate.setText("Add");
        // Also replaces the fragment's states field, which the Add handler indexes by spinner
        // position.
        states = dataStore.getStates();
        Collections.sort(states, nameComparator);
        final ArrayList<String> stateNames = new ArrayList<>();
        stateNames.add("Select State/Province");
        // With no states the spinner gets no adapter, its selected position is not above zero, and
        // Add shows the select-state message.
        if(states.size() > 0) {
            for(StateProvince loc : states) {
                stateNames.add(loc.getName());
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    getActivity(), R.layout.spinner_textview_item, stateNames);
            adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            spinnerState.setAdapter(adapter);
        }
        addLicPlate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                licencePlate = edtLicPlate.getText().toString();
                String message;
                // Only a truly empty field is rejected; a field holding spaces passes this check.
                if (licencePlate.equalsIgnoreCase("")) {
                    message = "Please enter the Licence Plate Number";
                    showMessage(message);
                } else {
                    if (spinnerState.getSelectedItemPosition() > 0) {
                        // Position 0 is the "Select State/Province" placeholder (-1: no states
                        // are listed), so position n maps to states[n-1]. The names were built
                        // from the already sorted list, so the two lists line up.
                        stateId = states.get(spinnerState.getSelectedItemPosition() - 1).getId();
                        boolean isExist = false;
                        // A plate counts as existing only when both the number (ignoring case) and
                        // the state id match, so the same number in another state is accepted.
                        for (int kk = 0; kk < licencePlates.size(); kk++) {
                            if (licencePlate.equalsIgnoreCase(licencePlates.get(kk).getPlateNumber())) {
                                if (stateId == licencePlates.get(kk).getStateProvId()) {
                                    isExist = true;
                                    break;
                                }
                            }
                        }
                        if(!isExist) {
                            listener.addLicencePlate(licencePlate, stateId);
                            edtLicPlate.setText("");
                            spinnerState.setSelection(0);
                            dialog.dismiss();
                        } else {
                            message = "Licence plate already exists!";
                            showMessage(message);
                        }
                    } else {
                        message = "Please select the State";
                        showMessage(message);
                    }
                }
            }
        });
        cancelDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edtLicPlate.setText("");
                spinnerState.setSelection(0);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Sorts parkingPermits by end and, for each permit, formats its from and to strings through
     * DateUtils, expands them into the days between, and passes each day to the picker's highlight
     * setter as a one-element array.
     */
    private void markPermitDates() {
        String fromDate="";
        String toDate="";
        Collections.sort(parkingPermits, permitComparator);
        for(int i = 0; i < parkingPermits.size(); i++) {
            toDate = DateUtils.formatDateAtTime(parkingPermits.get(i).getValidTo());
            fromDate = DateUtils.formatDateAtTime(parkingPermits.get(i).getValidFrom());
            List<Date> dates = DateUtils.datesBetween(fromDate, toDate);
            for(Date d : dates) {
                System.out.println(d);
                Calendar cal = DateUtils.toCalendar(d);
                Calendar[] calendarArray = {cal};
                datePicker.setHighlightedDays(calendarArray);
            }
        }
    }

    /**
     * Searches the spots recorded as purchased for one that belongs to the selected lot: first by
     * meter id equal to the lot's getId2, otherwise by name equal to the kiosk label when the
     * plate also matches the selected plate. The first match copies its payment number and
     * getGisPath value into durationCount and durationUnit, shows the time text and selects that
     * spot's plate.
     */
    private void selectExistingPermit() {
        ArrayList<MeterSpot> purchasedSpots = dataStore.getPurchasedSpots();
        if(purchasedSpots.size() > 0) {
            for(MeterSpot sp : purchasedSpots) {
                if(sp.getMeterId() == selectedLot.getId2()) {
                    durationCount = sp.getPaymentNumber();
                    int parkingSession = sp.getParkingSessionId();
                    long endTime = sp.getTimePurchased();
                    durationUnit = sp.getGisPath();
                    String spotCode = String.valueOf(sp.getStallNumber());
                    timeSelectionText.setVisibility(View.VISIBLE);
                    // Moving the spinner to a different plate fires its listener, which, with a
                    // lot selected, resets the form and requests the lot's permits again.
                    selectLicencePlate(sp.getLicencePlate());
                    break;
                } else if(sp.getName().equalsIgnoreCase(selectedLot.getKioskLabel())) {
                    if(selectedPlate != null && sp.getLicencePlate().equalsIgnoreCase(selectedPlate.getPlateNumber())) {
                        durationCount = sp.getPaymentNumber();
                        int parkingSession = sp.getParkingSessionId();
                        long endTime = sp.getTimePurchased();
                        durationUnit = sp.getGisPath();
                        String spotCode = String.valueOf(sp.getStallNumber());
                        timeSelectionText.setVisibility(View.VISIBLE);
                        selectLicencePlate(sp.getLicencePlate());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns true when a plate is selected; otherwise it shows a prompt and returns false, so the
     * callers stop before confirming or paying.
     */
    private Boolean isPlateSelected(){
        Boolean result = false;
        if(selectedPlate == null) {
            String message = "Please add Licence Plate before purchasing";
            showMessage(message);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Fills the hours spinner from the selected permit's min to max range and installs a listener
     * that prices the chosen count. Callers here reach it only for hourly or minutes rates.
     */
    private void populateHourOptions(){
        hourOptions.clear();
        // Captured once so that the listener keeps the unit of the permit chosen when it was set
        // up.
        final boolean inMinutes = selectedPermit.getRateType().equalsIgnoreCase("minutes");
        if (selectedPermit.getRateType().equalsIgnoreCase("hourly") || inMinutes) {
            durationLabel.setText(inMinutes ? "Select Minutes" : "Select Hours");
            int minHours = selectedPermit.getMin();
            int maxHours = selectedPermit.getMax();
            // The range is inclusive, so min 1 and max 4 give options 1, 2, 3, 4 (hours, or
            // minutes for the "minutes" type). If min is greater than max, the list is empty.
            for (int i = minHours; i <= maxHours; i++) {
                hourOptions.add(i);
            }
            ArrayAdapter<Integer> hourAdapter = new ArrayAdapter<>(
                    getActivity(), R.layout.spinner_textview_item, hourOptions);
            hourAdapter.setDropDownViewResource(
                    android.R.layout.simple_dropdown_item_1line);
            hoursSpinner.setAdapter(hourAdapter);
        }
        // After an adapter is set the spinner reports its first item as selected, so the smallest
        // option is priced and the purchase button shown without a tap.
        hoursSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int hourOrMinutes = hourOptions.get(position);
                selectedTimeText = (inMinutes ? "Selected Minutes: " : "Selected Hours: ") + hourOrMinutes;
                durationLayout.setVisibility(View.VISIBLE);
                purchaseButton.setVisibility(View.VISIBLE);
                rateText.setVisibility(View.VISIBLE);
                rateText.setText(selectedTimeText);
                // The fee is the rate times the chosen count. For example, rate 150 and 3 give
                // 450. The validity window starts now and ends that many hours (or minutes)
                // later.
                parkingFee = selectedPermit.getRate() * hourOrMinutes;
                validFrom = Calendar.getInstance();
                validTo = Calendar.getInstance();
                // Calendar rolls the date over, so at 22:30 a choice of 3 hours gives a validTo of
                // 01:30 the next day.
                validTo.add(inMinutes ? Calendar.MINUTE : Calendar.HOUR_OF_DAY, hourOrMinutes);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Keeps the first location seen for each meter group id, in order of first appearance. For
     * example, group ids 7, 3, 7, 5 keep the locations at positions 0, 1 and 3. The keys list
     * holds that order because a HashMap has none, and it always matches lotMap in size because
     * each key goes into both together.
     */
    private ArrayList<ParkingLocation> uniqueLotsById(ArrayList<ParkingLocation> lots) {
        Map<Integer, ArrayList<ParkingLocation>> lotMap = new HashMap<>();
        ArrayList<Integer> keys = new ArrayList<>();
        for(ParkingLocation loc : lots) {
            Integer k = loc.getMeterGroupId();
            // A null lookup means the group has not been seen yet, because every stored value is a
            // non-null list.
            if(lotMap.get(k) == null) {
                keys.add(k);
                lotMap.put(k, new ArrayList<ParkingLocation>());
            }
            lotMap.get(k).add(loc);
        }
        ArrayList<ParkingLocation> uniqueLots = new ArrayList<>();
        for(int i = 0; i < lotMap.size(); i++) {
            ParkingLocation lot = lotMap.get(keys.get(i)).get(0);
            uniqueLots.add(lot);
        }

        return uniqueLots;
    }

    /**
     * Builds a drop-in request with the client token and PayPal turned off, and starts it with
     * request code 120 on the host activity, so the result reaches the activity's onActivityResult
     * and not this fragment. Nothing happens until both the token and the pay request are in.
     */
    private void launchBraintreeDropIn(){
        if(tokenReceived && payRequested) {
            dropInRequest = new DropInRequest();
            dropInRequest.clientToken(clientToken);
            dropInRequest.disablePayPal();
            Log.e(TAG,"launchBraintreeDropInActivity: "+getActivity());
            getActivity().startActivityForResult(dropInRequest.getIntent(getActivity()), 120);
        }
    }

    /**
     * Stops at the first plate that matches ignoring case; the loop index serves as the spinner
     * position because plateNames mirrors licencePlates.
     */
    private void selectLicencePlate(String plate) {
        int ndx = 0;
        for(;ndx < licencePlates.size(); ndx++) {
            if(licencePlates.get(ndx).getPlateNumber().equalsIgnoreCase(plate)) {
                break;
            }
        }
        licencePlateSpinner.setSelection(ndx);
    }

    /**
     * Points rateBlocks at the given list and builds labels as the placeholder followed by one
     * "name - formatted price" per rate. An empty list shows a message and leaves the spinner as
     * it was.
     */
    private void showPermits(ArrayList<ParkingRate2> permits) {
        permitLabels.clear();
        rateBlocks.clear();
        rateBlocks = permits;
        if(rateBlocks.size() > 0) {
            String item = "Select Permit";
            permitLabels.add(item);
            for(ParkingRate2 prBlock : rateBlocks) {
                item = prBlock.getName() + " - " + DateUtils.formatPrice(prBlock.getRate());
                permitLabels.add(item);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    getActivity(), R.layout.spinner_textview_item, permitLabels);
            adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            permitSpinner.setAdapter(adapter);
            // Defaults to the first rate so that selectedPermit is not null before a choice;
            // choosing the placeholder later leaves it unchanged.
            selectedPermit = rateBlocks.get(0);
            permitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 is the placeholder, and it is also what the spinner reports
                    // first, so nothing happens until a real permit is chosen.
                    if(position > 0) {
                        selectedPermit = rateBlocks.get(position - 1);
                        if (selectedPermit.getRateType().equalsIgnoreCase("hourly") || selectedPermit.getRateType().equalsIgnoreCase("minutes")) {
                            timeLayout.setVisibility(View.VISIBLE);
                            datePickerButton.setVisibility(View.INVISIBLE);
                            populateHourOptions();
                        } else if (selectedPermit.getRateType().equalsIgnoreCase("daily")) {
                            datePickerButton.setVisibility(View.VISIBLE);
                            timeLayout.setVisibility(View.INVISIBLE);
                            if (parkingPermits.size() > 0) {
                                markPermitDates();
                            }
                            datePicker.show(getParentFragmentManager(), "");
                        } else {
                            // Any other rate type is only logged, so the form stays as it is and
                            // no price is set.
                            Log.d(TAG, "Rate block type not supported: " + selectedPermit.getRateType());
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            String message = "Permits are not available at this time.";
            showMessage(message);
        }
    }

    /**
     * Wraps the message in blank lines for padding inside a plain OK alert.
     */
    private void showMessage(String message) {
        AlertDialog.Builder dia = new AlertDialog.Builder(getActivity());
        dia.setMessage("\n" + message + "\n").setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Offers three choices in a dialog that cannot be cancelled by back or outside taps. The
     * wallet button submits the permit at once, the card button asks the listener to start card
     * payment (payRequested is already true, so a later setClientToken launches the drop-in), and
     * Cancel just closes.
     */
    private void showPaymentOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false)
                .setPositiveButton("Parkway Wallet account",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        submitPermitRequest();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Credit/Debit card",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onPayByCard();
                        dialog.dismiss();
                    }
                })
                .setTitle("Please select the payment option")
                .setNeutralButton("Cancel",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows the lot name, plate, chosen time and fees in a cancelable dialog. Submit hands off to
     * payment or, for a zero fee, to a direct submission.
     */
    private void showPurchaseConfirmation(String parkingSpotName, String totalAmount){
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.dialog_purchase_confirmation);
        dialog.setCancelable(true);
        // For these two subdomains an extra text view is shown; for any other subdomain it is
        // hidden.
        if(selectedLot.getMunicipalitySubdomain().equalsIgnoreCase("dedhamma") || selectedLot.getMunicipalitySubdomain().equalsIgnoreCase("likededhamma")){
            dialog.findViewById(R.id.textViewDedhamText).setVisibility(View.VISIBLE);
        } else {
            dialog.findViewById(R.id.textViewDedhamText).setVisibility(View.GONE);
        }
        ((TextView) dialog.findViewById(R.id.textViewSpotName)).setText(parkingSpotName);
        ((TextView) dialog.findViewById(R.id.textViewTotalAmount)).setText(totalAmount);
        ((TextView) dialog.findViewById(R.id.textViewParkingAmount)).setText("Parking Fee: " + DateUtils.formatPrice(parkingFee));
        // The convenience row is hidden when the fee is zero or less, while the total below always
        // adds it. For example, a parking fee of 450 and a convenience fee of 35 give a total of
        // 485 before formatting.
        if(convenienceFee > 0) {
            ((TextView) dialog.findViewById(R.id.textViewConvenienceFee)).setText("Convenience Fee: " + DateUtils.formatPrice(convenienceFee));
        } else {
            dialog.findViewById(R.id.textViewConvenienceFee).setVisibility(View.GONE);
        }
        ((TextView) dialog.findViewById(R.id.textViewTotalAmount)).setText("Total Fee: " + DateUtils.formatPrice(parkingFee + convenienceFee));
        ((TextView) dialog.findViewById(R.id.textViewLicensePlate)).setText("License Plate: " + selectedPlate.getPlateNumber());
        ((TextView) dialog.findViewById(R.id.textViewTimePurchased)).setText(selectedTimeText);

        dialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Dismisses first and checks the plate again. A fee above zero marks payRequested and
        // opens the payment choice, while a free permit is submitted straight away.
        dialog.findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                purchaseConfirmed = false;
                if(isPlateSelected()){
                    if(parkingFee > 0) {
                        payRequested = true;
                        showPaymentOptions();
                    } else {
                        submitPermitRequest();
                    }
                }
            }
        });
        dialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_lot_payment_view, container, false);
        // dataStore must be set before loadLicencePlates below and before the add-plate dialog,
        // both of which read from it.
        dataStore = ConsumerDbHelper.getInstance(getActivity());
        dataStore.getLots();
        // The plate spinner is found before loadLicencePlates because that method fills it.
        licencePlateSpinner = (Spinner)view.findViewById(R.id.spinnerLicencePlate);
        permitSpinner = (Spinner)view.findViewById(R.id.spinnerSelectPermit);
        loadLicencePlates();
        durationLayout = (RelativeLayout)view.findViewById(R.id.rlDuration);
        purchaseButton = (Button)view.findViewById(R.id.btnPurchaseParking);
        rateText = (TextView)view.findViewById(R.id.textViewSelectMinutesRate);
        lotIdView = (TextView)view.findViewById(R.id.edtLotID);
        municipalityNameView = (TextView)view.findViewById(R.id.txtViewMunicipalityName);
        addPlateButton = (ImageView)view.findViewById(R.id.imageButtonAddLicencePlate);
        networkErrorView = (TextView)view.findViewById(R.id.networkError);
        datePickerButton = (ImageView)view.findViewById(R.id.imageViewDatePicker);

        addPlateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddLicencePlateDialog();
            }
        });

        permitLayout = (LinearLayout)view.findViewById(R.id.llSelectPermit);
        timeLayout = (LinearLayout)view.findViewById(R.id.llSelectTime);
        hoursSpinner = (Spinner)view.findViewById(R.id.spinnerHoursOrMinutes);
        // Both fields point to the same view, so label text and visibility changes through either
        // one affect a single widget.
        durationLabel = (TextView)view.findViewById(R.id.textViewSelectDateOrHoursOrMinutes);
        timeSelectionText = (TextView)view.findViewById(R.id.textViewSelectDateOrHoursOrMinutes);
        // Opens the confirmation with the lot name and the formatted parking fee once a plate is
        // selected.
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isPlateSelected()){
                    showPurchaseConfirmation(lotName, DateUtils.formatPrice(parkingFee));
                }
           }
        });

        municipalityNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.requestMunicipalities();
            }
        });

        lotIdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLotSelection();
            }
        });

        // Creates the picker once per view. The daily permit path and the calendar button share
        // it, and onDateSet receives its result.
        todayCalendar = Calendar.getInstance();
        pickerYear = todayCalendar.get(Calendar.YEAR);
        pickerMonth = todayCalendar.get(Calendar.MONTH);
        pickerDay = todayCalendar.get(Calendar.DAY_OF_MONTH);
        Calendar day;
        day = Calendar.getInstance();
        datePicker = DatePickerDialog.newInstance(this, pickerYear, pickerMonth, pickerDay);
        datePicker.setThemeDark(false);
        datePicker.vibrate(false);
        datePicker.setTitle("Select Date");
        // The minimum is the current moment, so days before today cannot be picked.
        datePicker.setMinDate(day);
        datePicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Toast.makeText(getActivity(), "Canceled", Toast.LENGTH_SHORT).show();
            }
        });

        datePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePicker.show(getParentFragmentManager(), "");
            }
        });
        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Drops the host reference set in onAttach, so the fragment holds no listener while it is
     * detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Hides the purchase, duration, permit and time sections and sets the duration values back to
     * their defaults. Fees, the validity window and selectedPermit keep their values.
     */
    public void resetPlateSelection() {
        purchaseButton.setVisibility(View.GONE);
        durationLayout.setVisibility(View.GONE);
        durationCount = 1;
        durationUnit = "";
        permitLayout.setVisibility(View.INVISIBLE);
        timeLayout.setVisibility(View.INVISIBLE);
        hourOptions.clear();
    }

    /**
     * Clears the chosen lot and makes the lot, plate and add-plate controls tappable again, then
     * resets the plate-dependent part of the form.
     */
    public void resetLotSelection() {
        lotIdView.setText("Select Lot");
        lotIdView.setClickable(true);
        licencePlateSpinner.setClickable(true);
        addPlateButton.setClickable(true);
        selectedLot = null;
        resetPlateSelection();
    }

    /**
     * Sum of the parking fee and the convenience fee, in the same units as the rates; for example,
     * 450 and 35 give 485.
     */
    public int getTotalFee(){
        return parkingFee + convenienceFee;
    }

    public void dismissPendingDialog() {
        // The listener hears of a dismissal only if a pending dialog exists.
        if(pendingDialog != null) {
            pendingDialog.dismiss();
            listener.onStatusDialogDismissed();
        }
    }

    /**
     * Builds a new adapter over a copy of lots and a dialog with a search bar. Each text change
     * filters the list by meter group name, and the permit part of the form is reset before the
     * dialog shows.
     */
    void showLotSearchDialog() {
        lotAdapter = new LotListAdapter(getActivity(), lots);
        lotAdapter.notifyDataSetChanged();
        lotSearchDialog = new Dialog(getActivity());
        lotSearchDialog.setContentView(R.layout.dialog_show_spots);
        lotSearchDialog.setTitle("Select a lot...");
        lotSearchDialog.setCancelable(true);
        ListView list = (ListView) lotSearchDialog.findViewById(R.id.lstTitle);
        list.setAdapter(lotAdapter);
        list.setTextFilterEnabled(true);
        EditText edtSearchLot = (EditText) lotSearchDialog.findViewById(R.id.edtSearchBar);

        edtSearchLot.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
                // Resets to the full list before each change, and onTextChanged then filters again
                // with the new text.
                lotAdapter.filterLots("");
            }

            public void onTextChanged(CharSequence s,
                                      int start, int before, int count) {
                lotAdapter.filterLots(s.toString());
            }

        });

        resetPlateSelection();

        lotSearchDialog.show();
    }

    /**
     * Builds {"parking_permit": {...}} from the selected permit's ids, the user's name and email
     * from shared preferences (empty when absent), the validity window as ISO timestamps,
     * parkingFee as udf_cost and the selected plate. It then passes the request with the lot's
     * subdomain to the listener. A JSONException is only printed, and the partly built object is
     * still sent.
     */
    public void submitPermitRequest(){
        JSONObject permitObject = new JSONObject();
        JSONObject permitRequest = new JSONObject();
        SharedPreferences userPreference = getActivity().getSharedPreferences("CONSUMER_APP_MOBILE_PREFERENCES", Context.MODE_PRIVATE);
        String firstName = userPreference.getString("USER_FIRST_NAME","");
        String lastName = userPreference.getString("USER_LAST_NAME","");
        String emailId = userPreference.getString("USER_EMAIL_ID","");
        JSONArray permitPlateArray = new JSONArray();
        try {
            permitObject.put("permit_rate_id", selectedPermit.getId());
            permitObject.put("permit_group_id", selectedPermit.getPermitGroupId());
            permitObject.put("first_name", firstName);
            permitObject.put("last_name", lastName);
            permitObject.put("email", emailId);
            permitObject.put("valid_from", DateUtils.formatIsoTimestamp(validFrom));
            permitObject.put("valid_to", DateUtils.formatIsoTimestamp(validTo));
            permitObject.put("udf_cost", parkingFee);
            // The permit is for the selected plate, with its state id as country_code.
            JSONObject permitPlate = new JSONObject();
            permitPlate.put("plate", selectedPlate.getPlateNumber());
            permitPlate.put("country_code", selectedPlate.getStateProvId());
            permitPlateArray.put(permitPlate);
            permitObject.put("permit_plates_attributes", permitPlateArray);
            permitRequest.put("parking_permit", permitObject);
        } catch (JSONException exception){
            exception.printStackTrace();
        }
        listener.submitPermit(permitRequest, selectedLot.getMunicipalitySubdomain());
    }

    /**
     * Until a municipality is chosen, tapping the lot field asks for the municipality list instead
     * of opening the lot search.
     */
    void showLotSelection() {
        if (municipalityName.equalsIgnoreCase("Select Municipality")) {
            listener.requestMunicipalities();
        } else {
            showLotSearchDialog();
        }
    }

    /**
     * Reuses one dialog and lists a placeholder row and then one row per site. A tap on row n > 0
     * takes sites[n-1], resets the form, shows the name and passes that site's subdomain to the
     * listener.
     */
    public void showMunicipalities(ArrayList<Site> sites) {
        final ArrayList<String> names = new ArrayList<>();
        names.add("Select Municipality");
        for(Site site : sites) {
            names.add(site.getName());
        }
        if(municipalityDialog == null) {
            municipalityDialog = new Dialog(getActivity());
        }
        municipalityDialog.setContentView(R.layout.dialog_show_municipalities);
        municipalityDialog.setCancelable(true);
        ListView list = (ListView) municipalityDialog.findViewById(R.id.lstTitle);
        ArrayAdapter<String> municipalityAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.spinner_item, names);
        municipalityAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        list.setAdapter(municipalityAdapter);
        EditText edtSearchLot = (EditText) municipalityDialog.findViewById(R.id.edtSearchBar);
        edtSearchLot.setVisibility(View.GONE);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if(position > 0) {
                    resetPlateSelection();
                    municipalityName = names.get(position);
                    municipalityNameView.setText(municipalityName + " >");
                    municipalityName = sites.get(position - 1).getName();
                    municipalityDialog.dismiss();
                    municipalityDialog.hide();
                    // The listener receives the site's subdomain, not its display name.
                    listener.onMunicipalitySelected(sites.get(position - 1).getSubdomain());
                }
            }
        });
        municipalityDialog.show();
    }

    /**
     * Clears the old permits first, so a response without "parking_permits" leaves the list empty.
     * A JSON error partway through keeps the permits parsed before it.
     */
    public void parseParkingPermits(JSONObject permitsData){
        parkingPermits.clear();
        if(permitsData.has("parking_permits")){
            try {
                JSONArray permits = permitsData.getJSONArray("parking_permits");
                for (int i = 0; i < permits.length(); i++) {
                    JSONObject obj = permits.getJSONObject(i);
                    PermitInfo permit = new PermitInfo(obj);
                    parkingPermits.add(permit);
                }
            } catch (JSONException exception){
                exception.printStackTrace();
            }
        }
    }

    /**
     * Stores the token and tries to launch card payment, which starts only if payment has already
     * been requested.
     */
    public void setClientToken(String token){
        clientToken = token;
        tokenReceived = true;
        launchBraintreeDropIn();
    }

    /**
     * Replaces lots with one location per meter group, clears any lot selection and reloads plates
     * from the database.
     */
    public void setLots(ArrayList<ParkingLocation> meters) {
        lots.clear();
        lots = uniqueLotsById(meters);
        resetLotSelection();
        loadLicencePlates();
    }

    /**
     * Calls selectExistingPermit first so that durationCount and durationUnit reflect any
     * purchased spot for this lot before they are read below. A Days unit blocks the purchase;
     * otherwise a durationCount above 1 takes gsFee as the convenience fee and any other count
     * takes kioskFee, so a count of 2 gives gsFee.
     */
    public void onPermitsLoaded(ArrayList<ParkingRate2> permits, int kioskFee, int gsFee) {
        selectExistingPermit();
        permitLayout.setVisibility(View.VISIBLE);
        String message;
        if (permits.size() == 0) {
            message = "No permits found.";
            showMessage(message);
            resetPlateSelection();
        } else {
            if (durationUnit.equalsIgnoreCase("Days")) {
                message = "Permit purchase is not allowed";
                showMessage(message);
            } else {
                if (durationCount > 1) {
                    convenienceFee = gsFee;
                } else {
                    convenienceFee = kioskFee;
                }
                if(permits.size() > 0) {
                    showPermits(permits);
                } else {
                    message = "Maximum time already purchased.";
                    showMessage(message);
                }
            }
        }
    }

    /**
     * Stores the lot, resets the form and locks the lot field. It uses the kiosk label as the
     * name, or the meter group name when the label is empty, then asks the listener for this lot's
     * permits.
     */
    public void onLotSelected(ParkingLocation lot) {
        selectedLot = lot;
        resetPlateSelection();
        lotIdView.setClickable(false);
        lotName = selectedLot.getKioskLabel();
        if(lotName.equalsIgnoreCase("")) {
            lotName = selectedLot.getMeterGroupName();
        }
        lotIdView.setText(lotName);
        // The plate spinner is pre-selected from the lot's getLabel value when that value is
        // present.
        if(selectedLot.getLabel() != null) {
            selectLicencePlate(selectedLot.getLabel());
        }
        listener.requestLotPermits(selectedLot.getMeterGroupId(), selectedLot.getId2(), selectedLot.getMunicipalitySubdomain());
    }

    /**
     * Besides showing the name, reloads the pay-by-plate flag from preferences, with false when it
     * is absent.
     */
    public void setMunicipalityName(String municipalityName){
        this.municipalityName = municipalityName;
        municipalityNameView.setText(municipalityName + " >");
        SharedPreferences mpsPrefs = getActivity().getSharedPreferences("CONSUMER_APP_MOBILE_PREFERENCES", Context.MODE_PRIVATE);
        Boolean isPayByPlate = mpsPrefs.getBoolean("IS_PAY_BY_PLATE", false);
        this.isPayByPlate = isPayByPlate;
    }

    /**
     * Uses the Activity overload of onAttach; a host that does not implement LotPaymentListener
     * causes a ClassCastException with a message.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            listener = (LotPaymentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    public void setNetworkErrorVisible(boolean visible) {
        networkErrorView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Reloads plates from the database and selects the first as the default. With no plates the
     * spinner loses its adapter, a toast asks for a plate, and selectedPlate keeps whatever value
     * it had.
     */
    public void loadLicencePlates() {
        licencePlates.clear();
        plateNames.clear();
        licencePlates = dataStore.getLicencePlates();
        if(licencePlates.size() > 0) {
            for(ConciergeVehicle plate : licencePlates) {
                plateNames.add(plate.getPlateNumber());
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    getActivity(), R.layout.spinner_textview_item, plateNames);
            adapter.setDropDownViewResource(
                    android.R.layout.simple_dropdown_item_1line);
            licencePlateSpinner.setAdapter(adapter);
            selectedPlate = licencePlates.get(0);
            licencePlateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Only a change of plate counts (the spinner's first call, at the default
                    // plate, is none). With a lot chosen, a plate change resets the form and
                    // reloads permits. Without a lot, the listener is told only in pay-by-plate
                    // mode.
                    if(licencePlates.get(position) != selectedPlate) {
                        selectedPlate = licencePlates.get(position);
                        if (selectedLot != null) {
                            resetPlateSelection();
                            listener.requestLotPermits(selectedLot.getMeterGroupId(), selectedLot.getId2(), selectedLot.getMunicipalitySubdomain());
                        } else if (isPayByPlate) {
                            listener.onPlateSelected(selectedPlate);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            licencePlateSpinner.setAdapter(null);
            Toast.makeText(getActivity(), "Please add a License plate", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The picker's month is 0-based, so it is incremented for the display text and decremented
     * again for calendarOf. A permit whose getDays is 1 covers one day, and any other value covers
     * 30. For example, picking 28 January shows 1/28 and ends on 1/29 for one day, or 2/27 for 30
     * days. The fee is the flat rate whatever the span.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        String message;
        monthOfYear ++;
        message = "You picked the following date: " + dayOfMonth + "/" + monthOfYear + "/" + year;
        String selectedFrom = monthOfYear + "/" + dayOfMonth + "/" + year;
        String selectedTo = "";

        validFrom = DateUtils.calendarOf(year, monthOfYear - 1, dayOfMonth);
        validTo = DateUtils.calendarOf(year, monthOfYear - 1, dayOfMonth);
        if (selectedPermit.getDays() == 1) {
            validTo.add(Calendar.DAY_OF_MONTH, 1);
            selectedTo = (validTo.get(Calendar.MONTH) + 1) + "/"+ validTo.get(Calendar.DAY_OF_MONTH) + "/" + validTo.get(Calendar.YEAR);
            selectedTimeText="Selected Date:" + selectedFrom;
        } else {
            validTo.add(Calendar.DAY_OF_MONTH, 30);
            selectedTo = (validTo.get(Calendar.MONTH) + 1) + "/" + validTo.get(Calendar.DAY_OF_MONTH) + "/"+ validTo.get(Calendar.YEAR);
            selectedTimeText=" Selected Dates:" + selectedFrom + " - " + selectedTo;
        }
        durationLayout.setVisibility(View.VISIBLE);
        purchaseButton.setVisibility(View.VISIBLE);
        rateText.setVisibility(View.VISIBLE);
        rateText.setText(selectedTimeText);
        parkingFee = selectedPermit.getRate();
    }

    /**
     * An inner adapter that reads the fragment's lots when filtering and, on a row tap, writes
     * selectedLot and lotName and requests that lot's permits.
     */
    public class LotListAdapter extends BaseAdapter {

        final ArrayList<ParkingLocation> lotItems = new ArrayList<>();
        final LayoutInflater inflater;

        public LotListAdapter(Activity context, ArrayList<ParkingLocation> items) {
            lotItems.addAll(items);
            inflater = context.getLayoutInflater();
        }

        /**
         * Rebuilds from the fragment's full lots list each time, not from the adapter's own copy,
         * so a shorter query widens the results again. Matching is a lower-case substring test on
         * the meter group name.
         */
        public void filterLots(String text) {
            text = text.toLowerCase();
            text.replaceAll(" ", "");
            text.replaceAll("\n", "");
            lotItems.clear();
            if (text.length() == 0) {
                lotItems.addAll(lots);
            } else {
                for (ParkingLocation lotItem : lots) {
                    if (lotItem.getMeterGroupName().toLowerCase().contains(text)) {
                        lotItems.add(lotItem);
                    }
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return lotItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses a recycled row when one is given and sets its click listener on every bind, so a
         * recycled row selects the lot at its current position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);
            }
            TextView viewItem = (TextView) convertView.findViewById(android.R.id.text1);
            viewItem.setTextColor(getResources().getColor(R.color.color_title_grey));
            viewItem.setGravity(Gravity.CENTER);
            viewItem.setText(lotItems.get(position).getMeterGroupName());
            convertView.setTag(lotItems.get(position));
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike onLotSelected, a tap here does not lock the lot field or pre-select a
                    // plate; it sets the lot, shows its group name and requests permits straight
                    // away.
                    selectedLot = lotItems.get(position) ;
                    lotIdView.setText(selectedLot.getMeterGroupName());
                    lotName = selectedLot.getMeterGroupName();
                    listener.requestLotPermits(selectedLot.getMeterGroupId(), selectedLot.getId2(), selectedLot.getMunicipalitySubdomain());
                    lotSearchDialog.dismiss();
                }
            });
            return convertView;
        }
    }

}
