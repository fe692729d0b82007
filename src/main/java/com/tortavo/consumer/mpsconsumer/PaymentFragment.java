package com.tortavo.consumer.mpsconsumer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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

import com.braintreepayments.api.dropin.DropInRequest;
import com.tortavo.consumer.services.LoggerService;

import app.communication.AppUtils;
import app.parking.DateUtils;
import app.parking.ConciergeVehicle;
import app.parking.StateProvince;
import app.parking.MeterSpot;
import app.parking.ParkingDetails;
import app.parking.ParkingLocation;
import app.parking.ParkingRate;
import app.parking.ParkingRate3;
import app.parking.ParkingSession;
import app.parking.Payment;
import app.parking.RateBlock;
import app.parking.Site;
import app.storage.ConsumerDbHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * must implement the {@link PaymentListener}
 * interface to handle interaction events.
 */
public class PaymentFragment extends androidx.fragment.app.Fragment {
    /**
     * Tag used for Log output and for the events sent to LoggerService.
     */
    String logTag = "PaymentFragment";

    /**
     * Local database helper, obtained in onCreateView. It is the source of stored plates, states,
     * purchased spots and pending transactions.
     */
    ConsumerDbHelper localStore;

    /**
     * Its adapter is replaced by loadPlates (placeholder plus every stored plate), by selectPlate
     * (one locked plate) and by the merchant add-plate dialog (one typed plate).
     */
    Spinner licensePlateSpinner;

    TextView spotNameView;

    /**
     * Name of the chosen spot, copied when a spot is picked or set. It is passed to the
     * confirmation dialog by the purchase and buy-max buttons.
     */
    String selectedSpotName;

    TextView municipalityNameView;

    TextView purchaseSummaryView;

    /**
     * Shows the duration of the currently selected option.
     */
    TextView timerSelectionView;

    TextView maxTimeView;

    ImageView incrementButton;

    /**
     * Shows the "Valid until" time of day computed from secondsOfDay, the remaining minutes and
     * the selected minutes.
     */
    TextView validityView;

    ImageView decrementButton;

    TextView freeUntilView;

    TextView freeStartView;

    TextView parkingStartsView;

    /**
     * The spot being paid for. applyRate, computeMinutesRemaining, extendSession and
     * showPurchaseConfirmation read it without a null check, so a spot must be chosen before rates
     * are applied or a purchase starts.
     */
    MeterSpot selectedSpot;

    /**
     * Shown when the current or next block is a fixed rate and options can be bought.
     * resetSelection and updateNearbyMeters hide it.
     */
    RelativeLayout rateLayout;

    /**
     * Shown when the current block is fixed and the next block is free.
     */
    RelativeLayout rateToFreeLayout;

    /**
     * Shown when the current block is free.
     */
    RelativeLayout freeToRateLayout;

    /**
     * Shown when the current block is no-parking; no purchase options are built in that case.
     */
    RelativeLayout noParkingLayout;

    /**
     * Maintenance banner, shown by showMaintenance and hidden again by resetSelection.
     */
    RelativeLayout maintenanceLayout;

    TextView maintenanceView;

    TextView networkErrorView;

    TextView selectSpotLabel;

    Button purchaseButton;

    /**
     * One of "handicap", "veteran" or "normal". It is set by applyRate and onPayButtonClicked, and
     * extendSession maps it to the payment fields of the request.
     */
    String parkingType;

    LinearLayout licensePlateLayout;

    LinearLayout selectSpotLayout;

    LinearLayout scanParkerLayout;

    LinearLayout scannedParkerLayout;

    ImageView addLicensePlateButton;

    EditText parkerEmailEdit;

    Button scanParkerButton;

    ImageView scanAgainButton;

    Button showQrCodeButton;

    /**
     * Callbacks to the host activity. onAttach casts the activity to this type, so every host must
     * implement it.
     */
    public interface PaymentListener
    {
        public void onMeterMunicipalitySelected(String municipalityCode);

        public void onSpotSelected(MeterSpot selectedSpot);

        public void onPlateChanged(ConciergeVehicle selectedPlate);

        public void refreshSpot(MeterSpot selectedSpot);

        public void refreshList(String refreshType);

        public void onMunicipalityRequested();

        public void scanParker();

        /**
         * Called by extendSession with the fully built request and the selected spot.
         */
        public void submitPayment(ParkingDetails parkingDetails, MeterSpot spot);

        /**
         * Called from the confirmation dialog for merchants with scanning on, once a parker email
         * has been scanned and funds are available.
         */
        public void submitMerchantPayment(int spotId, ConciergeVehicle selectedPlate, String scannedParkerEmail, int parkingFee);

        /**
         * Called by the add-plate dialog only after the typed plate and state pass validation and
         * the duplicate check.
         */
        public void addLicensePlate(String licencePlate, int state);

        public void startSession(MeterSpot selectedSpot, ConciergeVehicle licensePlate);

        /**
         * Receives the current prefix filter: from the picker's "Load more.." row, and from the
         * one-second delayed task when no spot matches locally.
         */
        public void loadMoreSpots(String searchString);

        /**
         * Called when a card payment is chosen and before the merchant top-up dialog opens.
         */
        public void onPaymentRequested();

        public void onStatusDialogDismissed();
    }

    /**
     * Jumps straight to the last, longest option and opens the purchase confirmation.
     */
    Button buyMaxTimeButton;

    PaymentListener listener;

    /**
     * Minutes of each purchase option, in ascending order. It is kept index-aligned with
     * feeOptions: option i costs feeOptions.get(i). applyRate builds both lists and resetSelection
     * clears them.
     */
    ArrayList<Integer> timeOptions = new ArrayList<>();

    /**
     * Fee of each option at the same index in timeOptions. For fixed rates this is the unit fee
     * times the option's position, counted from 1.
     */
    ArrayList<Integer> feeOptions = new ArrayList<>();

    /**
     * Stored plates, reloaded from localStore. In loadPlates, spinner position p maps to
     * plates.get(p-1) because label 0 is a placeholder.
     */
    ArrayList<ConciergeVehicle> plates = new ArrayList<>();

    ArrayList<String> plateLabels = new ArrayList<>();

    /**
     * Candidate spots for the picker. It is filled by updateNearbyMeters or setSelectedSpot and
     * filtered by SpotListAdapter.
     */
    ArrayList<MeterSpot> spots = new ArrayList<>();

    int selectedMinutes;

    /**
     * Fee of the selected option. applyRate also uses it first as the unit fee that every option
     * step costs.
     */
    int parkingFee;

    /**
     * Fixed-rate data of the last block passed to applyRate. onPayButtonClicked reads it as well,
     * so applyRate must have run first.
     */
    ParkingRate rates;

    /**
     * Set when no option fits the remaining allowed time. extendSession then refuses to submit,
     * and applyRate or resetPurchase clear it.
     */
    Boolean maxTimePurchased = false;

    /**
     * When true, picking a spot shows a toast instead of calling onSpotSelected.
     * setLicensePlateRequired sets it and resetPurchase clears it.
     */
    Boolean needsPlate = false;

    DropInRequest dropInRequest;

    /**
     * States sorted by name. A spinner position p greater than 0 maps to states.get(p-1), because
     * position 0 is the "Select State/Province" prompt.
     */
    ArrayList<StateProvince> states = new ArrayList<>();

    /**
     * Inflates the payment layout, binds the views and wires every button. The add-plate dialog
     * built here is reused each time the add button is tapped.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_meter_payment_view, container, false);
        licensePlateSpinner = (Spinner) view.findViewById(R.id.spinnerLicencePlate);
        spotNameView = (TextView) view.findViewById(R.id.edtSpotID);

        // Must be assigned before loadPlates below, which reads the stored plates through it.
        localStore = ConsumerDbHelper.getInstance(getActivity());

        // Used for the key-click sound on the plus and minus buttons.
        audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);

        // Runs before most views are bound; it only touches licensePlateSpinner, which is bound
        // above, and localStore.
        loadPlates();

        rateLayout = (RelativeLayout) view.findViewById(R.id.rlHideRate);
        freeToRateLayout = (RelativeLayout)view.findViewById(R.id.rlHideFreeToRate);
        rateToFreeLayout = (RelativeLayout)view.findViewById(R.id.rlHideRateToFree);
        noParkingLayout = (RelativeLayout)view.findViewById(R.id.rlHideNoParking);

        municipalityNameView = (TextView)view.findViewById(R.id.txtViewMunicipalityName);

        maxTimeView = (TextView)view.findViewById(R.id.textViewMaxTime);
        timerSelectionView = (TextView)view.findViewById(R.id.textViewTimerSelection);

        purchaseSummaryView = (TextView)view.findViewById(R.id.textViewPurchaseSummary);
        validityView = (TextView)view.findViewById(R.id.textViewValidity);
        incrementButton = (ImageView)view.findViewById(R.id.imageViewIncrement);

        freeUntilView = (TextView)view.findViewById(R.id.textViewFreeUntil);
        freeStartView = (TextView)view.findViewById(R.id.textViewFreeParkingStartsAt);
        parkingStartsView = (TextView)view.findViewById(R.id.textViewParkingStartsAt);

        networkErrorView = (TextView) view.findViewById(R.id.networkError);
        maintenanceLayout = (RelativeLayout)view.findViewById(R.id.rlMaintenanceMode);
        licensePlateLayout = (LinearLayout)view.findViewById(R.id.llLicencePlate);
        maintenanceView = (TextView)view.findViewById(R.id.textViewMaintenanceMode);

        payTrueupCostInNoButton = (Button)view.findViewById(R.id.btnPayTrueupCostInNo);

        selectSpotLabel = (TextView)view.findViewById(R.id.textViewSelectSpot);
        selectSpotLayout = (LinearLayout)view.findViewById(R.id.llSelectSpot);
        scanParkerLayout = (LinearLayout)view.findViewById(R.id.llScanParkerDetails);
        scannedParkerLayout = (LinearLayout)view.findViewById(R.id.llScannedParkerEmail);

        parkerEmailEdit = (EditText)view.findViewById(R.id.edtTextParkerEmail);
        scanAgainButton = (ImageView) view.findViewById(R.id.imageViewScanQRCodeAgain);

        showQrCodeButton = (Button)view.findViewById(R.id.btnShowQrCode);
        buyMaxTimeButton = (Button)view.findViewById(R.id.btnBuyMaxTime);

        // With an empty option list the index becomes -1, which updateSelection clamps to 0
        // without changing the display. The confirmation dialog then shows whatever fee and
        // minutes are already stored.
        buyMaxTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedRateIndex = timeOptions.size()-1;

                incrementButton.setClickable(false);
                incrementButton.setEnabled(false);

                decrementButton.setClickable(true);
                decrementButton.setEnabled(true);

                updateSelection();

                showPurchaseConfirmation(selectedSpotName);
            }
        });
            // decrementButton is only bound further down; this listener reads the field when
            // clicked, so it sees the bound view. Stepping one past the last index disables the
            // button, and updateSelection pulls the index back. For example, with four options
            // index 3 becomes 4, the button is disabled, and updateSelection resets the index to 3
            // without refreshing the text.
            incrementButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v2) {

                    selectedRateIndex++;

                    decrementButton.setClickable(true);
                    decrementButton.setEnabled(true);

                    if (selectedRateIndex >= timeOptions.size())
                    {
                        incrementButton.setClickable(false);
                        incrementButton.setEnabled(false);
                    }
                    else
                    {
                        audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, volume);
                    }

                    updateSelection();
                }
            });

        decrementButton = (ImageView)view.findViewById(R.id.imageViewDecrement);
        // The lower bound is minSelectionIndex, not 0. applyRate raises it when a requested amount
        // is set, so the parker cannot choose less than that amount. Landing exactly on the bound
        // still plays the click before the button is disabled.
        decrementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v2) {

                selectedRateIndex--;

                incrementButton.setClickable(true);
                incrementButton.setEnabled(true);

                if (selectedRateIndex <= minSelectionIndex)
                {
                    if (selectedRateIndex == minSelectionIndex)
                        audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, volume);

                    decrementButton.setClickable(false);
                    decrementButton.setEnabled(false);

                }
                else
                {
                    audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, volume);
                }

                updateSelection();
            }
        });

        // Pays the requested true-up amount instead of a chosen option; see onPayButtonClicked.
        payTrueupCostInNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v2) {

                onPayButtonClicked();
            }
        });

        // Needs both a spot and a plate before the host is asked to start a session. The toast
        // names whichever one is missing first.
        showQrCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v2) {

                if (selectedSpot == null)
                {
                    Toast.makeText(getActivity(), "Please select the spot", Toast.LENGTH_SHORT).show();
                }
                else if (selectedPlate == null)
                {
                    Toast.makeText(getActivity(), "Please select the license plate", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    listener.startSession(selectedSpot, selectedPlate);
                }

            }
        });

        municipalityNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v2) {

                listener.onMunicipalityRequested();
            }
        });

        spotNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                onSpotSelectClicked();
            }
        });

        addLicensePlateButton = (ImageView) view.findViewById(R.id.imageButtonAddLicencePlate);
        // Built once per view creation and shown again on each tap of the add button. The add and
        // cancel handlers clear the text and state fields, so a reopened dialog starts empty.
        final Dialog lpDialog = new Dialog(getActivity());
        lpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        lpDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        lpDialog.setContentView(R.layout.dialog_add_licence_plate);
        lpDialog.setCancelable(false);
        final EditText edtNewPlate = (EditText) lpDialog.findViewById(R.id.edtTextNewLicence);
        final Spinner spinnerStates = (Spinner)lpDialog.findViewById(R.id.spinnerStates);
        final Button btnAdd = (Button) lpDialog.findViewById(R.id.btnAdd);
        final Button btnCancel = (Button) lpDialog.findViewById(R.id.btnClose);

        btnAdd.setText("Add");

        localStore.getMeters();

        states = localStore.getStates();

        // Sorted before the labels are built, so that label position p corresponds to
        // states.get(p-1).
        Collections.sort(states, BY_STATE_NAME);

        ArrayList<String> stateLabels = new ArrayList<>();
        stateLabels.add("Select State/Province");

        if (states.size() > 0) {

            for (StateProvince l : states) {

                stateLabels.add(l.getName());
            }

            ArrayAdapter<String> stateAdapter = new ArrayAdapter<String>(getActivity(),
                    R.layout.spinner_textview_item, stateLabels);
            stateAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

            spinnerStates.setAdapter(stateAdapter);
        }

        // Accepts a plate only with non-empty text, a chosen state, and no stored plate with the
        // same number (compared case-insensitively) and the same state id. For example, "abc123"
        // in state 5 is refused when "ABC123" in state 5 is stored, but it is accepted for state
        // 7. On success the host stores the plate and the dialog resets and closes; otherwise it
        // stays open behind a message.
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {

                typedPlate = edtNewPlate.getText().toString();

                if (!typedPlate.equalsIgnoreCase("")) {

                    if (spinnerStates.getSelectedItemPosition() > 0) {
                        Boolean currentlySelectedLPFound = false;

                        // Subtracting 1 skips the prompt entry at spinner position 0.
                        plateState = states.get(spinnerStates.getSelectedItemPosition()-1).getId();

                        for (int i = 0; i < plates.size(); i++) {

                            if (typedPlate.equalsIgnoreCase(plates.get(i).getPlateNumber()) && plateState == plates.get(i).getStateProvId()) {

                                currentlySelectedLPFound = true;

                                break;
                            }
                        }

                        if (!currentlySelectedLPFound) {

                            listener.addLicensePlate(typedPlate, plateState);

                            edtNewPlate.setText("");

                            spinnerStates.setSelection(0);

                            lpDialog.dismiss();
                        } else {

                            showMessage("Licence plate already exists!");
                        }
                    } else {

                        showMessage("Please select the State");
                    }
                } else {

                    showMessage("Please enter the Licence Plate Number");
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {
                edtNewPlate.setText("");
                spinnerStates.setSelection(0);
                lpDialog.dismiss();
            }
        });

        addLicensePlateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {

                lpDialog.show();
            }
        });

        purchaseButton = (Button)view.findViewById(R.id.btnPurchaseParking);
        // Opens the confirmation dialog for the option currently selected.
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v2) {

                showPurchaseConfirmation(selectedSpotName);
            }
        });

        scanParkerButton = (Button) view.findViewById(R.id.btnScanParkerDetails);

        // The scan button and the scan-again icon both ask the host to scan the parker.
        scanParkerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v2) {

                listener.scanParker();
            }
        });

        scanAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v2) {

                listener.scanParker();
            }
        });

        // Lets the fragment take part in the options menu.
        setHasOptionsMenu(true);

        return view;
    }

    AudioManager audioManager;
    /**
     * Volume passed to playSoundEffect for the click sound.
     */
    float volume = 0.5f;

    /**
     * Seconds since local midnight, captured by applyRates. For example, 14:30:15 gives 15 + 60*30
     * + 3600*14 = 52215. applyRate, updateSelection and computeMinutesRemaining reuse this stored
     * value rather than reading the clock again.
     */
    int secondsOfDay;

    /**
     * Plate text and state id of the last add-plate attempt. They are shared by both add-plate
     * dialogs.
     */
    String typedPlate = null;

    int plateState = 0;

    /**
     * Compares state names case-insensitively by upper-casing both names, which gives the spinner
     * its alphabetical order.
     */
    public static Comparator<StateProvince> BY_STATE_NAME = new Comparator<StateProvince>() {
        @Override
        public int compare(StateProvince left, StateProvince right) {
            return left.getName().toUpperCase().compareTo(right.getName().toUpperCase());
        }
    };

    /**
     * Case-insensitive name order, used to sort the spot list after a nearby-meter update.
     */
    public static Comparator<MeterSpot> BY_SPOT_NAME = new Comparator<MeterSpot>() {
        @Override
        public int compare(MeterSpot left, MeterSpot right) {
            return left.getName().toUpperCase().compareTo(right.getName().toUpperCase());
        }
    };

    /**
     * Puts shorter names first. Because Collections.sort is stable, names of equal length keep
     * their earlier order. In filterSpots, for the prefix "12", this lists "12" before "120".
     */
    public static Comparator<MeterSpot> BY_SPOT_NAME_LENGTH = new Comparator<MeterSpot>() {
        @Override
        public int compare(MeterSpot left, MeterSpot right) {
            return left.getName().length() - right.getName().length();
        }
    };

    /**
     * Rebuilds the spot list from the nearby locations of type "Meter" or "VirtualMeter" and skips
     * spots without a name. Where a locally stored purchased spot has the same unique id (compared
     * case-insensitively), that stored copy replaces the fresh one, so payment number and
     * purchased time carry over. It also re-enables the purchase button and the spot picker, which
     * setSelectedSpot may have disabled.
     */
    public void updateNearbyMeters(ArrayList<ParkingLocation> nearbyMeters, int zoneNumber){

        this.zoneNumber = zoneNumber;

        spots.clear();

        purchaseButton.setClickable(true);

        Log.d(logTag, "Nearby devices size = "+nearbyMeters.size());

        // Read once before the loop; each nearby spot is compared against every purchased spot.
        ArrayList<MeterSpot> purchasedSpots = localStore.getPurchasedSpots();

        spotNameView.setClickable(true);

        for (ParkingLocation m : nearbyMeters) {

            if (m.getFriendlyType().equalsIgnoreCase("Meter") || m.getFriendlyType().equalsIgnoreCase("VirtualMeter")) {

                ArrayList<MeterSpot> mSpots = m.getSpots();

                for (int i = 0; i < mSpots.size(); i++) {

                    MeterSpot s = mSpots.get(i);

                    if (s.getName() != null) {

                        Boolean addNewSpot = true;

                        for (int j = 0; j < purchasedSpots.size(); j++) {

                            MeterSpot ps = purchasedSpots.get(j);

                            if (ps.getUniqueId().equalsIgnoreCase(s.getUniqueId())) {

                                spots.add(ps);

                                addNewSpot = false;

                                break;
                            }
                        }

                        if (addNewSpot) {

                            spots.add(s);
                        }
                    }
                }
            }
        }

        // Sorted by name so the picker lists spots alphabetically.
        Collections.sort(spots, BY_SPOT_NAME);

        freeToRateLayout.setVisibility(View.GONE);
        rateLayout.setVisibility(View.GONE);

        // Reloads plates, which also resets selectedPlate to the first stored plate.
        loadPlates();
    }

    /**
     * Besides the label, this sets which sections are visible. A merchant with scanning on sees
     * only the scan section. A merchant without it sees the spot section but no plate section.
     * Every other role sees both the plate and the spot sections. userRole comes from onAttach.
     */
    public void setMunicipality(String selectedMunicipality){
        municipality = selectedMunicipality;
        municipalityNameView.setText(municipality + " >");
        if (municipality.equalsIgnoreCase("flint, MI")) {
            selectSpotLabel.setText("Select Space");
            spotNameView.setText("Select Space");
        }

        if (showMerchantScan && userRole.equalsIgnoreCase("merchant"))
        {
            licensePlateLayout.setVisibility(View.GONE);
            selectSpotLayout.setVisibility(View.GONE);

            scanParkerLayout.setVisibility(View.VISIBLE);
            scanParkerButton.setVisibility(View.VISIBLE);
        }
        else
        {
            if (userRole.equalsIgnoreCase("merchant"))
            {
                licensePlateLayout.setVisibility(View.GONE);
            }
            else
            {
                licensePlateLayout.setVisibility(View.VISIBLE);
            }

            scanParkerLayout.setVisibility(View.GONE);
            selectSpotLayout.setVisibility(View.VISIBLE);
            scanParkerButton.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the number and state into a new object. The spinner listener in loadPlates later
     * changes selectedPlate in place, and this way such changes do not reach the caller's object.
     */
    public void setSelectedPlate(ConciergeVehicle licensePlate){

        selectedPlate = new ConciergeVehicle();

        selectedPlate.setPlateNumber(licensePlate.getPlateNumber());
        selectedPlate.setStateProvId(licensePlate.getStateProvId());
    }

    /**
     * Clearing the listener and cancelling the timer stops the minute task from calling applyRates
     * after the fragment has left its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;

        cancelRefreshTimer();
    }

    /**
     * Whole minutes of free time left before a following fixed block. It is set by applyRates and
     * zeroed when the current block is fixed. extendSession adds it to the duration of a first
     * payment, and computeMinutesRemaining uses it when there is no park timestamp.
     */
    int freeMinutes = 0;

    int zoneNumber;

    /**
     * Rate blocks from the latest applyRates call. findRateAt searches only this list.
     */
    ArrayList<ParkingRate3> rateList = new ArrayList<>();

    private Runnable refreshTask;

    /**
     * Current block at index 0 and, if found, the next different block at index 1, as returned by
     * collectRatesAt.
     */
    ArrayList<ParkingRate3> activeRates;

    /**
     * Stores the blocks and fees, takes the time of day, then chooses the layout and the purchase
     * limit from the current block and the next one. Only a fixed block reaches applyRate to build
     * options: the current block when it is fixed, or the next one when a free period is followed
     * by a fixed rate. allRates keeps the first non-empty list passed here, and the refresh task
     * reapplies that list each minute.
     */
    public void applyRates(ArrayList<ParkingRate3> possibleRates, int firstFee, int laterFee, String dType){

        rateList.clear();

        rateList.addAll(possibleRates);

        firstConvenienceFee = firstFee;

        laterConvenienceFee = laterFee;

        discountType = dType;

        if (allRates.size() == 0) {

            allRates.addAll(possibleRates);
        }

        Calendar calendar = Calendar.getInstance();

        secondsOfDay = calendar.get(Calendar.SECOND) + (60 * calendar.get(Calendar.MINUTE)) +
                (3600 * calendar.get(Calendar.HOUR_OF_DAY));

        // Searching from the current second, the first entry is the block in force now.
        activeRates = collectRatesAt(secondsOfDay);

        if (activeRates.size() > 0)
        {
            ParkingRate3 rate = activeRates.get(0);
            ParkingRate3 nextRate = null;

            if (activeRates.size() > 1)
            {
                nextRate = activeRates.get(1);
            }

            currentRateType = rate.getType();

            // The free branch tags the spot with setMaintenanceModeText("true") and stores the
            // free block's end second through setRateCode.
            if (currentRateType.equalsIgnoreCase("free"))
            {
                freeToRateLayout.setVisibility(View.VISIBLE);

                int endTime = Integer.parseInt(rate.getEndTime());
                int startTime = Integer.parseInt(rate.getStartTime());

                selectedSpot.setMaintenanceModeText("true");
                selectedSpot.setRateCode(endTime);

                // Seconds of free time left. For example, a block ending at 32400 checked at 31500
                // leaves 900 s, which becomes freeMinutes = 15 below.
                int freeRemaining = endTime - secondsOfDay;

                freeUntilView.setText(DateUtils.formatTimeOfDay(endTime));

                if (nextRate != null)
                {
                    String nextRateType = nextRate.getType();

                    // When no parking follows a free period, no rate layout is shown and no
                    // options are built.
                    if (nextRateType.equalsIgnoreCase("no_parking"))
                    {
                    }
                    else if (nextRateType.equalsIgnoreCase("fixed"))
                    {
                        // Options are priced with the coming fixed block and capped by its maximum
                        // duration. The free minutes are floored by integer division, so 899 s
                        // gives 14.
                        rateLayout.setVisibility(View.VISIBLE);

                        nextRate.getStartTime();

                        maxTimeLimit = nextRate.getMaximumDurationMinutes();

                        nextRate.getMaximumDurationMinutes();

                        freeMinutes = freeRemaining/60;

                        applyRate(nextRate);
                    }
                }
            }
            else if (currentRateType.equalsIgnoreCase("fixed"))
            {
                // The limit becomes the smaller of the block's maximum duration and the minutes
                // until the next free or no-parking block starts. For example, with a maximum of
                // 120 at 16:00 (57600) and free parking from 17:00 (61200), the gap is 60, so the
                // limit is 60. With free parking from 19:00 the gap is 180 > 120, so the limit is
                // 120. A negative gap also falls back to the maximum.
                rateLayout.setVisibility(View.VISIBLE);

                int endTime = Integer.parseInt(rate.getEndTime());
                selectedSpot.setMaintenanceModeText("false");

                int maxDuration = rate.getMaximumDurationMinutes();

                int rateRemaining = endTime - secondsOfDay;

                rateRemaining /= 60;

                if (nextRate != null)
                {
                    String nextRateType = nextRate.getType();

                    if (nextRateType.equalsIgnoreCase("free"))
                    {
                        rateToFreeLayout.setVisibility(View.VISIBLE);

                        freeStartView.setText(DateUtils.formatTimeOfDay(Integer.parseInt(nextRate.getStartTime())));

                        int frStartTime = Integer.parseInt(nextRate.getStartTime());

                        int timeToFreeRate = (frStartTime - secondsOfDay)/60;

                        if (timeToFreeRate < 0 || timeToFreeRate > maxDuration)
                            maxTimeLimit = maxDuration;
                        else
                            maxTimeLimit = timeToFreeRate;
                    }
                    else if (nextRateType.equalsIgnoreCase("no_parking"))
                    {
                        int startTime = Integer.parseInt(nextRate.getStartTime());

                        int noParkingRemaining = (startTime - secondsOfDay)/60;

                        if (noParkingRemaining < 0 || noParkingRemaining > maxDuration)
                            maxTimeLimit = maxDuration;
                        else
                            maxTimeLimit = noParkingRemaining;
                    }
                    else if (nextRateType.equalsIgnoreCase("fixed"))
                    {
                        maxTimeLimit = maxDuration;
                    }
                }
                else
                {
                    maxTimeLimit = maxDuration;
                }

                // Zeroed so that free minutes from an earlier free-period call are not added to a
                // purchase made under this fixed block.
                freeMinutes = 0;

                applyRate(rate);
            }
            else if (currentRateType.equalsIgnoreCase("no_parking"))
            {
                // No purchase options are built here; only the notice of when parking resumes is
                // shown. When a fixed block follows, the text uses the current block's end time.
                noParkingLayout.setVisibility(View.VISIBLE);

                selectedSpot.setMaintenanceModeText("false");

                int endTime = Integer.parseInt(rate.getEndTime());

                if (nextRate != null)
                {
                    if (nextRate.getType().equalsIgnoreCase("free"))
                    {
                        parkingStartsView.setText("Free parking starts at " + DateUtils.formatTimeOfDay(Integer.parseInt(nextRate.getStartTime())));
                    }
                    else if (nextRate.getType().equalsIgnoreCase("fixed"))
                    {
                        parkingStartsView.setText("Parking starts at : " + DateUtils.formatTimeOfDay(Integer.parseInt(rate.getEndTime())));
                    }
                }
            }
        }
        else
        {
            // No block matches now, so all rate layouts are hidden and the option lists cleared
            // before the message.
            resetSelection();

            Log.d(logTag, "Possible Rate blocks size = " + rateList.size());

            showMessage("No rates that are matching for the current time");
        }
    }

    /**
     * Convenience fee for the first payment of a session and for later payments. applyRate picks
     * one based on the spot's payment number.
     */
    int firstConvenienceFee, laterConvenienceFee;

    /**
     * Compared case-insensitively with "Handicap" and "veteran" in applyRate and
     * onPayButtonClicked; any other value gives normal pricing.
     */
    String discountType;

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment. The
     * refresh task therefore runs on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Used only to delay the load-more request in the spot filter.
     */
    private Handler adapterHandler = new Handler();

    private ArrayList<ParkingRate3> allRates = new ArrayList<>();

    /**
     * False until the refresh task runs for the first time. While it is true, applyRate does not
     * create a new timer, because the task re-posts itself. cancelRefreshTimer sets it back to
     * false.
     */
    private Boolean timedOut = false;

    /**
     * Removes any pending run and schedules the task 60 s ahead. Both callers create the task just
     * before calling this.
     */
    private void startRefreshTimer() {
        if (refreshTask != null)
            handler.removeCallbacks(refreshTask);

        handler.postDelayed(refreshTask, 60000);
    }

    /**
     * Stops the task and forgets it. Resetting timedOut makes the next applyRate or confirmation
     * cancel start a fresh 60-second timer.
     */
    private void cancelRefreshTimer() {
        if (refreshTask != null) {
            handler.removeCallbacks(refreshTask);

            refreshTask = null;
        }

        timedOut = false;
    }

    /**
     * The task marks the timer as having fired and saves the current option index. It then
     * reapplies the stored rates, which rebuild the option lists, and re-posts itself.
     */
    private void createRefreshTask() {
        if (refreshTask != null) {
            handler.removeCallbacks(refreshTask);
            refreshTask = null;
        }

        refreshTask = new Runnable() {
            public void run() {

                timedOut = true;

                // applyRate uses lastSelectedIndex to pick the same option again after the lists
                // are rebuilt. An index past the end is clamped to the last option; with no
                // options it becomes -1, and applyRate then keeps its default first option.
                if (selectedRateIndex < timeOptions.size())
                    lastSelectedIndex = selectedRateIndex;
                else {
                    lastSelectedIndex = timeOptions.size() - 1;

                    selectedRateIndex = lastSelectedIndex;
                }

                applyRates(allRates, firstConvenienceFee, laterConvenienceFee, discountType);

                long t = System.currentTimeMillis();
                Date d = new Date(t);

                // Aligns the next run to the next minute boundary. For example, at 10:15:42
                // getSeconds() is 42, so the delay is 18 s.
                int seconds = 60 - d.getSeconds();

                // run again at the start of the next minute
                handler.postDelayed(this, seconds * 1000);
            }
        };
    }

    /**
     * Its default text also acts as the "nothing chosen" marker in onSpotSelectClicked.
     */
    String municipality = "Select Municipality";

    String municipalityCode;

    /**
     * Builds the purchase options for one fixed block. It takes the unit fee, works out how many
     * minutes one unit buys under the discount type, then lists options from the minimum up to the
     * remaining allowed minutes. It finally restores an earlier selection or applies a requested
     * amount, and refreshes the fee, duration and validity texts.
     */
    private void applyRate(ParkingRate3 rate) {

        // updateSelection prices "fixed" blocks from feeOptions and "progressive" ones from
        // rateBlocks.
        rateType = rate.getType();

        // Sent as the rate block id in the purchase request.
        rateId = rate.getId();

        maxTimePurchased = false;

        timeOptions.clear();
        feeOptions.clear();

        // The refresh timer is started only until the first timed refresh has run. After that, the
        // refresh task re-posts itself each minute, until a cancel stops it and clears the flag.
        if (!timedOut) {

            createRefreshTask();

            startRefreshTimer();
        }

        feeOptions.clear();

        rates = rate.getFixedRate();

        // Each option step costs one unit fee: 20 for the one subdomain named here and 25 for any
        // other.
        parkingFee = selectedSpot.getSubDomain().equalsIgnoreCase("austin")?20:25;

        // The veteran discount is only offered for this one subdomain.
        veteranEligible = selectedSpot.getSubDomain().equalsIgnoreCase("palisadespark");

        float multiplier;

        int minutesInc;

        // multiplier is price per minute, and the step is the minutes one unit fee buys, rounded
        // up. For example, a price of 100 for 200 minutes gives 0.5 per minute, so a unit fee of
        // 25 buys 50 minutes. A zero discount price makes the option free, with the discount's
        // minute count as the step.
        if (discountType.equalsIgnoreCase("Handicap") && rates.getHandicapMinutes() != 0) {

            parkingType = "handicap";

            multiplier = (float)rates.getHandicapPrice()/rates.getHandicapMinutes();

            if (rates.getHandicapPrice() == 0)
            {
                parkingFee = 0;

                minutesInc = rates.getHandicapMinutes();
            }
            else
            {
                minutesInc = (int)Math.ceil (parkingFee/multiplier);
            }
        } else if (veteranEligible && discountType.equalsIgnoreCase("veteran") && rates.getVeteranMinutes() != 0) {

            parkingType = "veteran";

            multiplier = (float)rates.getVeteranPrice()/rates.getVeteranMinutes();

            if (rates.getVeteranPrice() == 0)
            {
                parkingFee = 0;

                minutesInc = rates.getVeteranMinutes();
            }
            else
            {
                minutesInc = (int)Math.ceil(parkingFee/multiplier);
            }
        } else {

            parkingType = "normal";

            multiplier = (float)rates.getPrice()/rates.getMinutes();

            minutesInc = (int)Math.ceil(parkingFee/multiplier);
        }

        int firstFreeMinutes;

        int usedMinutes;

        // On the first payment, the first-payment free time is added and convenienceFee is taken
        // from firstConvenienceFee. On later payments, it comes from laterConvenienceFee and the
        // minutes already used reduce the maximum.
        if (selectedSpot.getPaymentNumber() <= 1)
        {
            firstFreeMinutes = rate.getFreeTimeFirstPayment();

            convenienceFee = firstConvenienceFee;

            usedMinutes = 0;
        } else {
            if (paidAtMeter && selectedSpot.getPaymentNumber() == 2) {

                // On the second payment of a session paid at a meter, the first payment's free
                // time counts as used as well. For example, with 60 purchased, 30 free and a
                // ticket count of 10, this gives 80 here and 50 in the other branch.
                usedMinutes = selectedSpot.getTimePurchased() + rate.getFreeTimeFirstPayment() - selectedSpot.getTicketCount();
            } else {
                usedMinutes = selectedSpot.getTimePurchased() - selectedSpot.getTicketCount();
            }

            convenienceFee = laterConvenienceFee;

            firstFreeMinutes = 0;
        }

        // The first option includes any first-payment free time. For example, with 30 free minutes
        // and a 15-minute step, the first option is 45 minutes for one unit fee.
        int minSelection = firstFreeMinutes + minutesInc;

        selectedMinutes = minSelection;

        // For meters other than VirtualMeter the cap is the server's remaining maximum
        // (maxAllowedTime), where -1 means blocked. For VirtualMeter it is the rate limit minus
        // the minutes already used.
        int maxMinutes = maxAllowedTime;

        if (selectedSpot.getDeviceType().equalsIgnoreCase("VirtualMeter")) {

            maxMinutes = maxTimeLimit - usedMinutes;
        }

        maxTimeView.setText("Max time : " + DateUtils.formatDurationMinutes(maxMinutes));

        int i;

        // Options step from the first option up to maxMinutes. For example, with a unit fee of 25,
        // a 15-minute step, no free time and maxMinutes 50, the options are 15/25, 30/50 and
        // 45/75, and the loop ends with i = 4.
        if (maxMinutes >= minSelection)
        {
            i = 1;

            for (int t = selectedMinutes; t <= maxMinutes; t += minutesInc) {

                    timeOptions.add(t);
                    feeOptions.add(parkingFee * i);
                    i++;
            }

            // A stored index past the end (the list got shorter) is pulled back to the last
            // option.
            if(lastSelectedIndex >= timeOptions.size()){

                lastSelectedIndex = timeOptions.size() - 1;

                selectedRateIndex = lastSelectedIndex;
            }

            // Restores the option that was chosen before a refresh. For example, lastSelectedIndex
            // 2 in the example above selects 45 minutes for 75.
            if (lastSelectedIndex >= 0 && timeOptions.size() > 0 && feeOptions.size() > 0) {

                selectedMinutes = timeOptions.get(lastSelectedIndex);

                selectedRateIndex = lastSelectedIndex;

                parkingFee = feeOptions.get(selectedRateIndex);
            }
        }
        else
        {
            // When some time is left but less than one step, a single option of exactly that time
            // is offered at the full unit fee; for example, 10 minutes when a step is 15. With no
            // time left, including the -1 from a blocked session, nothing can be bought.
            if (maxMinutes > 0 && maxMinutes < minSelection) {

                selectedMinutes = maxMinutes;

                timeOptions.add(maxMinutes);
                feeOptions.add(parkingFee);
            }
            else{

                showMessage("Maximum time already purchased.");

                resetSelection();

                maxTimePurchased = true;

                selectedMinutes = 0;
                parkingFee = 0;
            }

            i = 1;
        }

        // When the last option falls short of maxMinutes, one more option is added that reaches
        // it, at the first option's fee (one unit) times i. In the example above, 50 is added at
        // fee 25*4 = 100.
        if (timeOptions.size() > 0 && timeOptions.get(timeOptions.size()-1)-maxMinutes < 0) {

            timeOptions.add(maxMinutes);

            feeOptions.add(feeOptions.get(0) * i);
        }

        // A requested amount selects the option index ceil(amount/25) - 1 and makes it the lowest
        // index the minus button can reach. For example, 60 gives ceil(2.4) - 1 = 2. If that index
        // is beyond the list, only the indexes change.
        if (requestedAmount > 0)
        {
            int timeIndex = (int)(Math.ceil(requestedAmount/25.0))-1;

            selectedRateIndex = timeIndex;

            minSelectionIndex = timeIndex;

            if (selectedRateIndex < timeOptions.size()) {
                selectedMinutes = timeOptions.get(selectedRateIndex);

                parkingFee = feeOptions.get(selectedRateIndex);
            }
        }

        // The displayed total includes the convenience fee; parkingFee itself does not.
        purchaseSummaryView.setText(DateUtils.formatPrice(parkingFee + convenienceFee));

        timerSelectionView.setText(DateUtils.formatDurationMinutes(selectedMinutes));

        int remainingMinutes = computeMinutesRemaining();

        // For example, with secondsOfDay 52215, 10 remaining minutes and 45 selected minutes, the
        // validity point is 52215 + 55*60 = 55515.
        int remainingSeconds = (remainingMinutes+selectedMinutes)*60;

        validityView.setText("Valid until " + DateUtils.formatTimeOfDay(secondsOfDay + remainingSeconds));
    }

    /**
     * Locks the screen to one plate, normally the plate of the existing session. The spinner shows
     * only that label. selectedPlate becomes a copy of the first stored plate whose number matches
     * case-insensitively, or keeps its previous value when none matches. plateLocked makes the
     * spinner listener ignore changes and makes checkLicensePlate re-read the session plate.
     */
    private void selectPlate(String selectedPlate){

        plateLocked = true;

        plateLabels.clear();

        plateLabels.add(selectedPlate);

        plates = localStore.getLicencePlates();

        ArrayAdapter<String> lpAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_textview_item, plateLabels);
        lpAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

        licensePlateSpinner.setAdapter(lpAdapter);

        for (int k=0; k<plates.size(); k++){

            if (plates.get(k).getPlateNumber().equalsIgnoreCase(selectedPlate)){

                this.selectedPlate = new ConciergeVehicle();

                this.selectedPlate.setPlateNumber(plates.get(k).getPlateNumber());
                this.selectedPlate.setStateProvId(plates.get(k).getStateProvId());

                break;
            }
        }

        addLicensePlateButton.setClickable(false);

        licensePlateSpinner.setClickable(false);
    }

    /**
     * With no spots and no municipality chosen yet, the host is asked for a municipality first. In
     * every other case the picker opens, even when the list is empty.
     */
    void onSpotSelectClicked() {

        if (spots.size() == 0 && municipality.equalsIgnoreCase("Select Municipality")){

            listener.onMunicipalityRequested();
        }
        else {

            showSpotPicker();
        }
    }

    /**
     * The stored email is what a merchant payment sends. An empty value makes the confirmation ask
     * for a scan.
     */
    public void setParkerEmail(String parkerEmail){

        scannedParkerEmail = parkerEmail;

        scanParkerButton.setVisibility(View.GONE);
        scannedParkerLayout.setVisibility(View.VISIBLE);
        parkerEmailEdit.setText(parkerEmail);

        selectSpotLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Picker adapter over a filtered copy of the fragment's spots. As an inner class it reads and
     * writes fragment fields such as spots, selectedSpot and listener.
     */
    public class SpotListAdapter extends BaseAdapter {
        /**
         * Last non-empty filter, sent along with every load-more request.
         */
        String filterText = "";
        final ArrayList<MeterSpot> visibleSpots = new ArrayList<>();

        Runnable loadMoreTask = new Runnable() {
            public void run() {

                listener.loadMoreSpots(filterText);
            }
        };

        final LayoutInflater inflater;

        /**
         * Copies the given list, so later filtering never changes the fragment's spots list.
         */
        public SpotListAdapter(Activity activity, ArrayList<MeterSpot> cachedSpots) {
            this.visibleSpots.addAll(cachedSpots);
            inflater = activity.getLayoutInflater();
        }

        /**
         * Matches spot names by prefix, case-insensitively. An empty filter shows every spot and
         * adds no extra row. Otherwise the matches are sorted shortest name first and a "Load
         * more.." row is appended. For example, "12" over "12", "A12", "120" keeps "12" and "120"
         * and then the load-more row.
         */
        public void filterSpots(String filterText) {
            String lowered = filterText.toLowerCase();
            lowered.replaceAll(" ", "").replaceAll("\n", "");

            this.visibleSpots.clear();

            int spotNameLength = lowered.length();

            if (spotNameLength == 0) {

                visibleSpots.addAll(spots);

            } else {

                for (MeterSpot spot : spots) {

                    if (spot.getName().length() >= spotNameLength
                            && spot.getName().toLowerCase().substring(0, spotNameLength).equalsIgnoreCase(lowered)) {
                        visibleSpots.add(spot);
                    }
                }

                if (visibleSpots.size() > 0) {

                    Collections.sort(visibleSpots, BY_SPOT_NAME_LENGTH);
                }

                MeterSpot load = new MeterSpot();
                load.setSpotName("Load more..");
                visibleSpots.add(load);

                this.filterText = lowered;

                // nothing matched locally: ask for more spots after a short pause
                if (visibleSpots.size() == 1) {

                    // Removing the pending request first means fast typing sends only one request,
                    // one second after the last keystroke with no match.
                    adapterHandler.removeCallbacks(loadMoreTask);

                    adapterHandler.postDelayed(loadMoreTask, 1000);
                }

            }

            notifyDataSetChanged();
        }

        /**
         * Renames each given spot in place by appending its municipality name in parentheses; for
         * example, "12" in municipality M becomes "12 (M)". The passed objects themselves are
         * changed, not copies.
         */
        public void setSpots(ArrayList<MeterSpot> cachedSpots) {
            visibleSpots.clear();

            for (MeterSpot spot: cachedSpots){

                spot.setSpotName(spot.getName()+" "+"("+spot.getMunicipalityName()+")");
            }

            visibleSpots.addAll(cachedSpots);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return visibleSpots.size();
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
         * Rows reuse convertView, but a new click listener is attached on every bind and reads the
         * row's spot by position when tapped.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);

            TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
            tv.setTextColor(getResources().getColor(R.color.color_title_grey));
            tv.setGravity(Gravity.CENTER);
            tv.setText(visibleSpots.get(position).getName());
            convertView.setTag(visibleSpots.get(position));
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The load-more row is recognised by its name and only asks the host for more
                    // spots; the picker stays open.
                    if (visibleSpots.get(position).getName().equalsIgnoreCase("Load more..")) {

                        listener.loadMoreSpots(filterText);
                    } else {

                        selectedSpot = visibleSpots.get(position);

                        spotNameView.setText(selectedSpot.getName());

                        // handleParkingSessions counts payments from 1, so a number above 1 means
                        // the session already has a payment. The plate is then locked to the
                        // session's plate; otherwise adding a plate is allowed again.
                        if (selectedSpot.getPaymentNumber() > 1)
                            selectPlate(selectedSpot.getLicencePlate());
                        else
                            addLicensePlateButton.setClickable(true);

                        // Clears the options of the previous spot before the host loads this
                        // spot's data.
                        resetSelection();

                        if (!showMerchantScan && userRole.equalsIgnoreCase("merchant"))
                        {
                            // Merchants without scanning must type a plate for the parker before
                            // going on.
                            showAddPlateDialog();
                        }

                        if (!needsPlate) {

                            listener.onSpotSelected(selectedSpot);
                        } else {

                            Toast.makeText(getActivity(), "Please select license plate", Toast.LENGTH_LONG).show();
                        }

                        selectedSpotName = selectedSpot.getName();

                        spotDialog.dismiss();
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * Created again each time the picker opens. updateSpotList uses it, so the picker must have
     * been shown at least once before the host calls that.
     */
    private SpotListAdapter spotAdapter;

    private Dialog spotDialog;

    /**
     * Opens a new picker dialog over the current spots, with a search box that filters as the user
     * types. The earlier option selection is cleared as the picker opens.
     */
    void showSpotPicker() {

        spotAdapter = new SpotListAdapter(getActivity(), spots);

        spotAdapter.notifyDataSetChanged();

        spotDialog = new Dialog(getActivity());
        spotDialog.setContentView(R.layout.dialog_show_spots);
        if (municipality.equalsIgnoreCase("flint, MI")) {
            spotDialog.setTitle("Select a space...");
        }
        else {
            spotDialog.setTitle("Select a spot...");
        }
        spotDialog.setCancelable(true);

        ListView list = (ListView) spotDialog.findViewById(R.id.lstTitle);

        list.setAdapter(spotAdapter);

        list.setTextFilterEnabled(true);

        EditText editText = (EditText) spotDialog.findViewById(R.id.edtSearchBar);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Resetting to the full list first means each change starts from all spots, and
                // onTextChanged then applies the new text.
                spotAdapter.filterSpots("");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                spotAdapter.filterSpots(s.toString());
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });

        selectedRateIndex = 0;

        resetSelection();

        spotDialog.show();
    }

    /**
     * Builds the purchase request for the selected option and passes it to the host. An extension
     * is refused when the maximum is already bought. It is also refused when the spot has an
     * earlier payment with a stored plate that differs from the selected plate.
     */
    public void extendSession() {

        int paymentCount = selectedSpot.getPaymentNumber();

        if (maxTimePurchased)
            showMessage("Maximum time already purchased.");
        else if (paymentCount <= 1 || selectedSpot.getLicencePlate().equalsIgnoreCase("") ||
                                    (selectedPlate != null && selectedPlate.getPlateNumber().equalsIgnoreCase(selectedSpot.getLicencePlate()))) {

            int tmpTime = 0;

            int sequenceNumber = paymentCount;

            // zoneNumber is zeroed and tmpTime is 0, so the total sent equals parkingFee.
            zoneNumber = 0;

            int totalAmount = parkingFee + zoneNumber + tmpTime;

            purchaseRequest = new ParkingDetails();

            purchaseRequest.setDeviceId(selectedSpot.getMeterId());

            purchaseRequest.setSpotId(selectedSpot.getLegacySpotId());

            // Handicap fees go into the handicap payment field; veteran and normal fees both go
            // into the normal payment field and differ only in parker type.
            if (parkingType.equalsIgnoreCase("Handicap")) {
                purchaseRequest.setHandicapParking(true);

                purchaseRequest.setHandicapPayment(parkingFee);

                purchaseRequest.setParkerType("Handicap");
            } else if (parkingType.equalsIgnoreCase("veteran")) {
                purchaseRequest.setHandicapParking(false);

                purchaseRequest.setNormalPayment(parkingFee);

                purchaseRequest.setParkerType("veteran");
            } else {
                purchaseRequest.setHandicapParking(false);

                purchaseRequest.setNormalPayment(parkingFee);

                purchaseRequest.setParkerType("normal");
            }

            purchaseRequest.setPaymentTimestamp(DateUtils.nowUtcIsoTimestamp());

            purchaseRequest.setRateBlockId(rateId);

            purchaseRequest.setNoFinePayment(zoneNumber);

            purchaseRequest.setPaymentCurrency("USD");

            purchaseRequest.setTotalPayment(totalAmount);

            purchaseRequest.setPaymentNumber(sequenceNumber);

            purchaseRequest.setFinePayment(0);

            purchaseRequest.setPurchaseType("minutes");

            purchaseRequest.setParkingSessionId(selectedSpot.getParkingSessionId());

            if (selectedPlate != null) {

                purchaseRequest.setPlateNumber(selectedPlate.getPlateNumber());

                purchaseRequest.setStateProvId(selectedPlate.getStateProvId());
            } else {

                purchaseRequest.setPlateNumber("");

                purchaseRequest.setStateProvId(0);
            }

            if (paymentCount == 1)
                purchaseRequest.setFreeTimeFirstPayment(freeMinutes);
            else
                purchaseRequest.setFreeTimeFirstPayment(0);

            // A first payment also covers the free minutes. For example, 45 selected plus 15 free
            // gives a duration of 60.
            if (paymentCount == 1)
                purchaseRequest.setParkingDuration(selectedMinutes + freeMinutes);
            else
                purchaseRequest.setParkingDuration(selectedMinutes);

            // The label is the session id read from the extended session data.
            purchaseRequest.setLabel(sessionRef);

            // The VirtualMeter time limit is handed over on the spot through setSessionType.
            selectedSpot.setSessionType(maxTimeLimit);

            plateLocked = false;

            listener.submitPayment(purchaseRequest, selectedSpot);
        } else
            showMessage("You will not be able to extend the session with different license plate.");
    }

    /**
     * Row 0 is a prompt and is ignored, so row p maps to muns.get(p-1). After a pick the label
     * shows the site name, municipality becomes the site name and municipalityCode its subdomain;
     * the purchase is reset before the host gets that subdomain.
     */
    public void showMunicipalities(ArrayList<Site> muns){

        final ArrayList<String> sitenames = new ArrayList<String>();

        sitenames.add("Select Municipality");

        final ArrayList<Site> sites = muns;

        for (Site s : sites) {
            sitenames.add(s.getName());
        }

        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_show_municipalities);
        dialog.setCancelable(true);

        ListView list = (ListView) dialog.findViewById(R.id.lstTitle);

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, sitenames);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

        list.setAdapter(spinnerArrayAdapter);

        EditText editText = (EditText) dialog.findViewById(R.id.edtSearchBar);

        editText.setVisibility(View.GONE);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                if (position > 0) {

                    municipality = sitenames.get(position);
                    municipalityCode = sitenames.get(position);

                    municipalityNameView.setText(municipality + " >");

                    municipality = sites.get(position-1).getName();
                    municipalityCode = sites.get(position-1).getSubdomain();

                    dialog.dismiss();

                    resetPurchase();

                    listener.onMeterMunicipalitySelected(sites.get(position-1).getSubdomain());
                }
            }
        });

        dialog.show();
    }

    /**
     * Fails if no picker has been opened yet, since spotAdapter is only created in showSpotPicker.
     */
    public void updateSpotList(ArrayList<MeterSpot> spotList){

        spotAdapter.setSpots(spotList);
    }

    // collects up to two distinct rates starting at the given second of the day
    private ArrayList<ParkingRate3> collectRatesAt(int timeOfDay) {
        Calendar calendar = Calendar.getInstance();
        int minute = calendar.get(Calendar.MINUTE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        ArrayList<ParkingRate3> applicants = new ArrayList<ParkingRate3>();

        int k = 0;

        int repeatCount = 0;

        // Probes forward in 300-second steps. It stops after two different blocks, after
        // rateList.size() blocks have been added, or once the probe reaches the last minute of the
        // day (86340). The next block is therefore found to the nearest five minutes. For example,
        // at 16:58 in a fixed block ending at 17:00, the probe at 17:03 finds the following free
        // block.
        while (k < rateList.size() && applicants.size() != 2 && timeOfDay < 24*3600-60) {

            ParkingRate3 applicantRate = findRateAt(timeOfDay);

            if (applicantRate != null){

                // A block is only added when its id differs from the first collected block, so a
                // long block spanning many probes is counted once.
                if (applicants.size() <= 0 || applicantRate.getId() != applicants.get(0).getId()) {

                    applicants.add(applicantRate);

                    k++;
                }

                timeOfDay += 300;
            } else {
                repeatCount++;

                if (rateList.size() == repeatCount)
                    break;
            }
        }

        return applicants;
    }

    /**
     * Upper limit for VirtualMeter purchases, set by applyRates from the rate durations.
     */
    int maxTimeLimit;

    /**
     * Fee added on top of the parking fee, chosen by applyRate from the first or later fee.
     */
    int convenienceFee = 0;

    /**
     * True-up cost from the extended session data. A positive value pins the lowest option and
     * sets the amount onPayButtonClicked charges.
     */
    Double requestedAmount = 0.0;

    /**
     * Returns the block covering timeOfDay with the highest priority; on equal priority the first
     * in the list wins. The day and date filters use the real current time, so probes later in the
     * day still use today's weekday and date. The weekday is formatted in English ("EE" gives
     * "Mon", "Tue" and so on).
     */
    private ParkingRate3 findRateAt(int timeOfDay){
        Date now = Calendar.getInstance().getTime();

        String weekdayName = new SimpleDateFormat("EE", Locale.ENGLISH).format(now.getTime());

        ParkingRate3 selectedRate = null;

        int repeatCount = 0;
        for (int j=0; j<rateList.size(); j++) {

            ParkingRate3 pRate = rateList.get(j);

            int from = Integer.parseInt(pRate.getStartTime());
            int till = Integer.parseInt(pRate.getEndTime());

            if (DateUtils.isInList(weekdayName, pRate) && DateUtils.isWithinRange(now, pRate)) {

                // Both ends are inclusive, so a probe exactly at a block's start or end second
                // matches it.
                if (from <= timeOfDay && timeOfDay <= till ) {

                    if (selectedRate == null || (selectedRate.getPriority() < pRate.getPriority())) {

                        selectedRate = pRate;
                    }
                }
            } else {

                repeatCount++;

                if (rateList.size() == repeatCount)
                    break;
            }
        }

        // Second pass when nothing covers the time. The last-minute probe wraps to second 0, and
        // an already ended block can replace the selected one when it ends no later and has a
        // higher priority.
        if (selectedRate == null){

            if (timeOfDay == 86400-60)
                timeOfDay = 0;

            repeatCount = 0;

            for (int k=0; k<rateList.size(); k++){

                ParkingRate3 pRate = rateList.get(k);

                int from = Integer.parseInt(pRate.getStartTime());
                int till = Integer.parseInt(pRate.getEndTime());

                if (DateUtils.isInList(weekdayName, pRate) && DateUtils.isWithinRange(now, pRate)) {

                    if (from <= timeOfDay && timeOfDay <= till ) {

                        if (selectedRate == null || (selectedRate.getPriority() < pRate.getPriority())) {

                            selectedRate = pRate;
                        }
                    } else if (timeOfDay > till) {

                        if (selectedRate != null && till <= Integer.parseInt(selectedRate.getEndTime())){

                            if ((selectedRate.getPriority() < pRate.getPriority())) {

                                    selectedRate = pRate;
                            }
                        }
                    }
                } else {
                    repeatCount++;

                    if (rateList.size() == repeatCount)
                        break;
                }
            }
        }

        return selectedRate;
    }

    /**
     * Charges the requested true-up amount instead of a chosen option. The fee is rounded up to a
     * multiple of 25 (for example, 60 becomes 75) and the duration is the true-up minutes. The
     * parker type follows the same discount rules as applyRate, and rates must already be set.
     */
    private void onPayButtonClicked() {

        parkingFee = (int)(Math.ceil(requestedAmount/25.0))*25;

        selectedMinutes = purchasedMinutes;

        if (discountType.equalsIgnoreCase("Handicap") && rates.getHandicapMinutes() != 0) {

            parkingType = "handicap";
        } else if (veteranEligible && discountType.equalsIgnoreCase("veteran") && rates.getVeteranMinutes() != 0) {

            parkingType = "veteran";
        } else {

            parkingType = "normal";
        }

        showPurchaseConfirmation("");
    }

    /**
     * True-up minutes from the extended session data, also subtracted in computeMinutesRemaining.
     */
    int purchasedMinutes = 0;

    /**
     * Reads the result word and id from the "purchase_parking" object. If parsing fails, id is 0
     * and msg keeps what was read, possibly "". "failed" and "pending" are stored as pending
     * transactions. "success" refreshes active sessions, and "pending" also refreshes nearby spots
     * and shows the status dialog. Any other word, including "", is shown with underscores turned
     * into spaces; for example, "spot_in_use" becomes "spot in use" before formatting.
     */
    public void handlePurchaseResponse(JSONObject response) {

        JSONObject purchaseObj;

        int id;

        String msg = "";

        try {
            purchaseObj = response.getJSONObject("purchase_parking");

            msg = purchaseObj.getString("result");

            id = purchaseObj.getInt("id");

        } catch (JSONException ex) {
            ex.printStackTrace();

            id = 0;
        }

        // The dialog cannot be cancelled by the user; it is closed through dismissStatusDialog or
        // resetPurchase.
        purchaseStatusDialog = new Dialog(getActivity());
        purchaseStatusDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        purchaseStatusDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        purchaseStatusDialog.setContentView(R.layout.purchase_status);
        purchaseStatusDialog.setCancelable(false);
        TextView tv = (TextView) purchaseStatusDialog.findViewById(R.id.textViewInfo);
        tv.setText("Awaiting confirmation from the meter ");

        if (msg.equalsIgnoreCase("failed")) {

            localStore.insertPendingTransaction(id, "failed");

        } else if (msg.equalsIgnoreCase("success")) {

            listener.refreshList("active_sessions");

        } else if (msg.equalsIgnoreCase("pending")){

            localStore.insertPendingTransaction(id, "pending");

            listener.refreshList("nearby");

            purchaseStatusDialog.show();
        } else {

            showMessage(AppUtils.formatMessage(msg.replaceAll("_", " ")));
        }
    }

    /**
     * Also re-reads the pay-by-plate preference that the spinner listener checks.
     */
    public void setLicensePlateRequired(Boolean isRequired){

        needsPlate = isRequired;

        payByPlate = getActivity().getSharedPreferences("CONSUMER_APP_MOBILE_PREFERENCES",
                Context.MODE_PRIVATE).getBoolean("IS_PAY_BY_PLATE", false);

        if (needsPlate) {

            if (municipality.equalsIgnoreCase("flint, MI")) {
                Toast.makeText(getActivity(), "Please select the space", Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(getActivity(), "Please select the spot", Toast.LENGTH_LONG).show();
            }

            showQrCodeButton.setVisibility(View.VISIBLE);
        }
        else
        {
            showQrCodeButton.setVisibility(View.GONE);
        }
    }

    ParkingDetails purchaseRequest;

    /**
     * Returns the screen to its starting state for a new spot or municipality. It clears the
     * selection, spots, selected plate, plate lock, maxTimePurchased and the merchant scan
     * sections, and stops the refresh timer.
     */
    public void resetPurchase(){

        resetSelection();

        needsPlate = false;

        showQrCodeButton.setVisibility(View.GONE);

        spots.clear();

        addLicensePlateButton.setClickable(true);

        licensePlateSpinner.setClickable(true);

        // Returning false lets every touch reach the spinner's normal handling.
        licensePlateSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                return false;
            }
        });

        if (purchaseStatusDialog != null)
            purchaseStatusDialog.dismiss();

        plateLocked = false;

        maxTimePurchased = false;

        if (municipality.equalsIgnoreCase("flint, MI")) {
            selectSpotLabel.setText("Select Space");

            spotNameView.setText("Select Space");
        }
        else
        {
            selectSpotLabel.setText("Select Spot");

            spotNameView.setText("Select Spot");
        }

        cancelRefreshTimer();

        incrementButton.setClickable(true);
        incrementButton.setEnabled(true);

        decrementButton.setClickable(false);
        decrementButton.setEnabled(false);

        selectedPlate = null;

        spots.clear();

        scanParkerLayout.setVisibility(View.GONE);
        scannedParkerLayout.setVisibility(View.GONE);
    }

    /**
     * resetSelection runs first because it hides the maintenance banner along with the rate
     * layouts.
     */
    public void showMaintenance() {

        resetSelection();

        maintenanceLayout.setVisibility(View.VISIBLE);
    }


    Button payTrueupCostInNoButton;

    Dialog purchaseStatusDialog = null;

    /**
     * Set to true by handleParkingSessions when a counted payment did not come from the app.
     * applyRate then counts first-payment free time on the second payment.
     */
    Boolean paidAtMeter = false;

    int rateId;

    /**
     * Minutes the server still allows. The default -1, and the -1 set for blocked or maintenance
     * sessions, make applyRate offer nothing for meters other than VirtualMeter.
     */
    int maxAllowedTime = -1;

    /**
     * Session flags copied from the extended data. maintenanceMode and paymentAllowed decide
     * whether handleParkingSessions updates the spot and calls refreshSpot.
     */
    Boolean maintenanceMode = false, inViolation = false, paymentAllowed = true;

    /**
     * Type of the block in force, read by computeMinutesRemaining to skip the true-up deduction
     * during free periods.
     */
    String currentRateType = "";

    String sessionRef;

    /**
     * Park timestamp from the extended data, used to work out elapsed minutes when the spot has
     * none of its own.
     */
    String sessionStart;

    public void setNetworkErrorVisible(boolean visible){

        networkErrorView.setVisibility(visible?View.VISIBLE:View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Rebuilds the plate spinner from the database with a "Select Plate" prompt at position 0.
     * selectedPlate defaults to a copy of the first stored plate even though the prompt is shown.
     * With no stored plates the spinner is left empty and selectedPlate is not touched.
     */
    public void loadPlates() {

        payByPlate = getActivity().getSharedPreferences("CONSUMER_APP_MOBILE_PREFERENCES",
                Context.MODE_PRIVATE).getBoolean("IS_PAY_BY_PLATE", false);

        plates.clear();
        plateLabels.clear();

        licensePlateSpinner.setAdapter(null);

        plates = localStore.getLicencePlates();

        if (plates.size() > 0) {

            plateLabels.add("Select Plate");

            for (ConciergeVehicle lic : plates) {

                plateLabels.add(lic.getPlateNumber());
            }

            ArrayAdapter<String> lpAdapter = new ArrayAdapter<String>(getActivity(),
                    R.layout.spinner_textview_item, plateLabels);

            lpAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            licensePlateSpinner.setAdapter(lpAdapter);

            selectedPlate = new ConciergeVehicle();
            selectedPlate.setStateProvId(plates.get(0).getStateProvId());
            selectedPlate.setPlateNumber(plates.get(0).getPlateNumber());

                licensePlateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                        // Position 0 is the prompt and is skipped. Changes are also skipped while
                        // locked or when no plate object exists. Otherwise the existing
                        // selectedPlate is updated in place.
                        if (pos > 0 && !plateLocked && selectedPlate != null) {

                            selectedPlate.setStateProvId(plates.get(pos-1).getStateProvId());
                            selectedPlate.setPlateNumber(plates.get(pos-1).getPlateNumber());

                            // The host only hears of plate changes in pay-by-plate mode and for
                            // roles other than merchant.
                            if (payByPlate && !userRole.equalsIgnoreCase("merchant")) {

                                listener.onPlateChanged(selectedPlate);
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
        } else {

                licensePlateSpinner.setAdapter(null);
        }
    }

    /**
     * An empty value means no parker has been scanned yet.
     */
    String scannedParkerEmail = "";

    /**
     * Merchant balance read at attach time. A value of 0 or less sends a paid merchant purchase to
     * the top-up dialog.
     */
    int balance = 0;

    String userRole = "";

    Boolean showMerchantScan = false;

    /**
     * Top-up amount for merchants, returned by getPaymentAmount.
     */
    int merchantAmount = 0;

    /**
     * launchBraintree needs both flags: a client token must have arrived and a payment must be
     * waiting. Whichever happens last starts the drop-in.
     */
    boolean braintreeReady = false;

    boolean pendingPayment = false;

    /**
     * Fails attachment with a ClassCastException naming the activity when it does not implement
     * PaymentListener. The role, balance and merchant scan flag are read once here from shared
     * preferences.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (PaymentListener) activity;

            userRole = getActivity().getSharedPreferences("CONSUMER_APP_MOBILE_PREFERENCES",
                    Context.MODE_PRIVATE).getString("USER_ROLE", "");

            balance = getActivity().getSharedPreferences("CONSUMER_APP_MOBILE_PREFERENCES",
                    Context.MODE_PRIVATE).getInt("USER_BALANCE", 0);

            showMerchantScan = getActivity().getSharedPreferences("CONSUMER_APP_MOBILE_PREFERENCES",
                    Context.MODE_PRIVATE).getBoolean("SHOW_MERCHANT_QR_SCAN", false);

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Lowest index the minus button may reach, and the current option index into timeOptions and
     * feeOptions.
     */
    int minSelectionIndex = 0;
    int selectedRateIndex = 0;

    /**
     * An index below 0 or past the end is only clamped; the texts are not refreshed in that case.
     * A progressive rate is priced from the first block whose maximum covers the minutes, as base
     * plus rate. For example, blocks up to 60 (base 0, rate 100) and up to 120 (base 100, rate 75)
     * price 90 minutes at 175.
     */
    private void updateSelection() {

        if (selectedRateIndex < 0) {

            selectedRateIndex = 0;
        } else if (selectedRateIndex >= timeOptions.size() || selectedRateIndex >= feeOptions.size()) {

            selectedRateIndex = timeOptions.size() - 1;
        } else {

            if (rateType.equalsIgnoreCase("progressive")) {

                selectedMinutes = timeOptions.get(selectedRateIndex);

                for (RateBlock blk : rateBlocks) {

                    if (selectedMinutes <= blk.getMax()) {

                        parkingFee = blk.getBase() + blk.getRate();

                        break;
                    }
                }
            }
            else if (rateType.equalsIgnoreCase("fixed"))
            {
                selectedMinutes = timeOptions.get(selectedRateIndex);
                parkingFee = feeOptions.get(selectedRateIndex);
            }

            timerSelectionView.setText(DateUtils.formatDurationMinutes(selectedMinutes));

            purchaseSummaryView.setText(DateUtils.formatPrice(parkingFee + convenienceFee));

            int remainingMinutes = computeMinutesRemaining();

            int remainingSeconds = (remainingMinutes+selectedMinutes)*60;

            validityView.setText("Valid until " + DateUtils.formatTimeOfDay(secondsOfDay + remainingSeconds));
        }
    }

    /**
     * Blocks for progressive pricing, read in order by updateSelection.
     */
    ArrayList<RateBlock> rateBlocks = new ArrayList<>();

    String rateType;

    /**
     * True while the plate is tied to an existing session. It blocks spinner changes and makes
     * checkLicensePlate restore the session plate.
     */
    Boolean plateLocked = false;

    /**
     * Option index remembered across a rate refresh.
     */
    int lastSelectedIndex = 0;

    /**
     * Hides every rate layout and empties the option lists, so nothing stale can be bought until
     * rates are applied again. The increment button is made clickable but its enabled state is
     * left as it is.
     */
    private void resetSelection() {

        freeToRateLayout.setVisibility(View.GONE);
        rateLayout.setVisibility(View.GONE);
        rateToFreeLayout.setVisibility(View.GONE);
        noParkingLayout.setVisibility(View.GONE);

        selectedRateIndex = 0;
        lastSelectedIndex = 0;

        timeOptions.clear();
        feeOptions.clear();

        incrementButton.setClickable(true);

        minSelectionIndex = 0;

        maintenanceLayout.setVisibility(View.GONE);
    }

    /**
     * Minutes still left on the spot before the new purchase. With a park timestamp, this is the
     * spot's reserved minutes if the timestamp is from today, else 0; without one, it is
     * freeMinutes. Negative values become 0 before the true-up deduction, so the result can still
     * end up negative. For example, 40 reserved minus 15 true-up minutes gives 25.
     */
    private int computeMinutesRemaining() {
        String parkTimestamp = selectedSpot.getMeterCode();
        int remaining = 0;

        if (parkTimestamp != null)
            remaining = DateUtils.isToday(parkTimestamp) ? selectedSpot.getReserved() : 0;
        else
            remaining = freeMinutes;

        if (remaining < 0)
            remaining = 0;

        if (!currentRateType.equalsIgnoreCase("free") && purchasedMinutes > 0) {

            if (parkTimestamp == null)
                remaining -= (secondsOfDay - DateUtils.todaySecondsOfDay(sessionStart)) / 60;
            else
                remaining -= purchasedMinutes;
        }

        return remaining;
    }

    Boolean payByPlate, veteranEligible = false;

    /**
     * Asks a merchant for the parker's plate. The plate is not stored and not checked for
     * duplicates: selectedPlate is set straight to the typed plate, and the spinner shows only
     * that plate.
     */
    private void showAddPlateDialog() {

        final Dialog lpDialog = new Dialog(getActivity());
        lpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        lpDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        lpDialog.setContentView(R.layout.dialog_add_licence_plate);
        lpDialog.setCancelable(false);
        final EditText edtNewPlate = (EditText) lpDialog.findViewById(R.id.edtTextNewLicence);
        final Spinner spinnerStates = (Spinner)lpDialog.findViewById(R.id.spinnerStates);
        final Button btnAdd = (Button) lpDialog.findViewById(R.id.btnAdd);
        final Button btnCancel = (Button) lpDialog.findViewById(R.id.btnClose);

        btnAdd.setText("Next");

        btnCancel.setVisibility(View.VISIBLE);

        states = localStore.getStates();

        Collections.sort(states, BY_STATE_NAME);

        ArrayList<String> stateLabels = new ArrayList<>();
        stateLabels.add("Select State/Province");

        if (states.size() > 0) {

            for (StateProvince l : states) {

                stateLabels.add(l.getName());
            }

            ArrayAdapter<String> stateAdapter = new ArrayAdapter<String>(getActivity(),
                    R.layout.spinner_textview_item, stateLabels);
            stateAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

            spinnerStates.setAdapter(stateAdapter);
        }

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {

                typedPlate = edtNewPlate.getText().toString();

                if (!typedPlate.equalsIgnoreCase("")) {

                    if (spinnerStates.getSelectedItemPosition() > 0) {

                        plateState = states.get(spinnerStates.getSelectedItemPosition()-1).getId();

                        selectedPlate = new ConciergeVehicle(typedPlate, plateState);

                        ArrayList<String> plateslabels = new ArrayList<>();
                        plateslabels.add(typedPlate);

                        ArrayAdapter<String> lpAdapter = new ArrayAdapter<String>(getActivity(),
                                R.layout.spinner_textview_item, plateslabels);
                        lpAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

                        licensePlateSpinner.setAdapter(lpAdapter);

                        edtNewPlate.setText("");

                        spinnerStates.setSelection(0);

                        lpDialog.dismiss();

                    } else {

                        showMessage("Please select the State");
                    }
                } else {

                    showMessage("Please enter the Licence Plate Number");
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {
                edtNewPlate.setText("");
                spinnerStates.setSelection(0);
                lpDialog.dismiss();
            }
        });

        lpDialog.show();
    }

    /**
     * The blank lines around the text give the message some vertical padding.
     */
    private void showMessage(String message) {

        new AlertDialog.Builder(getActivity())
                .setMessage( "\n" + message + "\n")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Non-merchants need at least one stored plate. The refresh timer is stopped while the dialog
     * is open, so the price cannot change under the parker. Submitting routes to a merchant
     * payment, the merchant top-up, the payment choice, or extendSession directly when the fee is
     * 0.
     */
    private void showPurchaseConfirmation(String spotName) {

        Boolean hasPlates = localStore.getLicencePlates().size() > 0;

        if (!hasPlates && !userRole.equalsIgnoreCase("merchant")){

            showMessage("Please add  Licence Plate before purchasing");
        }
        else {

            cancelRefreshTimer();

            final Dialog dl = new Dialog(getActivity());
            dl.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dl.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dl.setContentView(R.layout.dialog_purchase_confirmation);
            dl.setCancelable(true);

            // The extra notice is only shown for these two subdomains.
            if (selectedSpot.getSubDomain().equalsIgnoreCase("dedhamma") || selectedSpot.getSubDomain().equalsIgnoreCase("likededhamma")) {
                TextView dedhamTextView = (TextView) dl.findViewById(R.id.textViewDedhamText);
                dedhamTextView.setVisibility(View.VISIBLE);
            } else {
                TextView dedhamTextView = (TextView) dl.findViewById(R.id.textViewDedhamText);
                dedhamTextView.setVisibility(View.GONE);
            }

            String spotNo;

            if (municipality.equalsIgnoreCase("flint, MI")) {
                spotNo = "Space: " + spotName;
            }
            else
            {
                spotNo = "Spot: " + spotName;
            }

            TextView textViewSpotTitle = (TextView) dl.findViewById(R.id.textViewSpotName);
            textViewSpotTitle.setText(spotNo);

            TextView textViewParkingFee = (TextView) dl.findViewById(R.id.textViewParkingAmount);
            textViewParkingFee.setText("Parking Fee: " + DateUtils.formatPrice(parkingFee));

            if (convenienceFee > 0) {
                TextView textViewConvenienceFee = (TextView) dl.findViewById(R.id.textViewConvenienceFee);
                textViewConvenienceFee.setText("Convenience Fee: " + DateUtils.formatPrice(convenienceFee));
            } else {
                TextView textViewConvenienceFee = (TextView) dl.findViewById(R.id.textViewConvenienceFee);
                textViewConvenienceFee.setVisibility(View.GONE);
            }

            TextView textViewTotalFee = (TextView) dl.findViewById(R.id.textViewTotalAmount);
            textViewTotalFee.setText("Total Fee: " + DateUtils.formatPrice(parkingFee + convenienceFee));

            if (selectedPlate != null) {

                TextView textViewlicensePlate = (TextView) dl.findViewById(R.id.textViewLicensePlate);
                textViewlicensePlate.setText("License Plate: " + selectedPlate.getPlateNumber());

            }

            TextView textViewParkingTime = (TextView) dl.findViewById(R.id.textViewTimePurchased);
            textViewParkingTime.setText("Time Purchased: " + DateUtils.formatDurationMinutes(selectedMinutes));

            dl.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v2) {
                    // cancelRefreshTimer above cleared timedOut, so cancelling starts a fresh
                    // 60-second timer.
                    if (!timedOut) {

                        createRefreshTask();

                        startRefreshTimer();
                    }
                    dl.dismiss();
                }
            });

            dl.findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v2) {

                    dl.dismiss();

                    if (showMerchantScan && userRole.equalsIgnoreCase("merchant")) {
                        if (balance <= 0 && parkingFee > 0) {

                            showMerchantAddFunds();
                        } else {

                            if (scannedParkerEmail.equalsIgnoreCase("")) {

                                showMessage("Please scan parker details");
                            } else {

                                listener.submitMerchantPayment(selectedSpot.getSpotId(), selectedPlate, scannedParkerEmail, parkingFee);
                            }
                        }
                    } else {

                        if (checkLicensePlate()) {

                            if (parkingFee > 0) {

                                pendingPayment = true;

                                showPaymentOptions();
                            } else {

                                extendSession();
                            }
                        }
                    }

                }
            });

            dl.show();
        }
    }

    /**
     * Reads the role from preferences again into a local variable. When locked, selectedPlate is
     * overwritten with the stored plate matching the session plate. Only roles other than merchant
     * need a plate.
     */
    private Boolean checkLicensePlate() {

        String userRole = getActivity().getSharedPreferences("CONSUMER_APP_MOBILE_PREFERENCES",
                Context.MODE_PRIVATE).getString("USER_ROLE", "");

        if (plateLocked) {

            for (ConciergeVehicle vehicle : plates) {

                if (vehicle.getPlateNumber().equalsIgnoreCase(selectedSpot.getLicencePlate())) {

                    selectedPlate.setPlateNumber(vehicle.getPlateNumber());
                    selectedPlate.setStateProvId(vehicle.getStateProvId());

                    break;
                }
            }
        }

        if (!userRole.equalsIgnoreCase("merchant") && selectedPlate == null) {

            showMessage("Please add  Licence Plate before purchasing");

            return false;
        } else {

            return true;
        }
    }

    /**
     * Selects one given spot directly and disables the picker, which updateNearbyMeters
     * re-enables. A stored purchased copy with the same unique id is preferred and takes the given
     * spot's device type. When nothing is stored at all, the given spot is reset to a first
     * payment with no purchased time. A non-empty session plate is locked, an empty one reloads
     * the plates, and a null one leaves the plates unchanged.
     */
    public void setSelectedSpot(MeterSpot spot, int zoneNumber) {

        this.zoneNumber = zoneNumber;

        spots.clear();

        purchaseButton.setClickable(true);

        ArrayList<MeterSpot> purchasedSpots = localStore.getPurchasedSpots();

        if (purchasedSpots.size() > 0) {

            for (int i = 0; i < purchasedSpots.size(); i++) {

                MeterSpot ps = purchasedSpots.get(i);

                if (ps.getUniqueId().equalsIgnoreCase(spot.getUniqueId())) {

                    ps.setDeviceType(spot.getDeviceType());

                    spots.add(ps);

                    break;
                }
            }
        } else {

            plateLocked = false;

            spot.setPaymentNumber(1);
            spot.setTimePurchased(0);
        }

        if (spots.size() == 0) {

            spots.add(spot);
        }

        selectedSpot = spots.get(0);

        selectedSpotName = selectedSpot.getName();

        spotNameView.setText(selectedSpotName);
        spotNameView.setClickable(false);

        listener.onSpotSelected(selectedSpot);

        String licencePlate = spot.getLicencePlate();

        if (licencePlate != null) {

            if (!licencePlate.equalsIgnoreCase("")) {

                LoggerService.logEvent(getActivity(), logTag, "License plate pre populated: " + spot.getLicencePlate()
                        + " For parking session : " + spot.getParkingSessionId());

                licensePlateSpinner.setClickable(false);

                selectPlate(licencePlate);
            } else {

                loadPlates();
            }

            Log.d(logTag, "ERROR: licencePlate was " + licencePlate);
        }
    }

    /**
     * Parses the sessions and the optional extended data. The extended data sets the allowed time,
     * the true-up, the maintenance and violation state and the session id. If payment is possible,
     * the payment history of the first session after sorting is written onto selectedSpot, and the
     * host is asked to refresh the spot.
     */
    public void handleParkingSessions(JSONObject response) {

        ArrayList<ParkingSession> sessions = new ArrayList<>();

        try {
            if (response.has("parking_sessions")) {

                JSONArray sessionArray = response.getJSONArray("parking_sessions");

                boolean hasExtendedData = response.has("extended_data");

                // After the loop this holds the last session built, or the one built from extended
                // data alone. The error check below reads it.
                ParkingSession session = null;

                JSONObject extendedData;

                if (hasExtendedData) {
                    try {
                        extendedData = response.getJSONObject("extended_data");
                    } catch (JSONException ex) {
                        ex.printStackTrace();

                        extendedData = null;
                    }
                } else {

                    extendedData = null;
                }

                if (sessionArray.length() > 0) {

                    for (int i = 0; i < sessionArray.length(); i++) {

                        JSONObject sessionJson = sessionArray.getJSONObject(i);

                        if (extendedData != null) {

                            session = new ParkingSession(sessionJson, extendedData);
                        } else {

                            session = new ParkingSession(sessionJson);
                        }

                        sessions.add(session);
                    }
                } else if (extendedData != null) {

                    session = new ParkingSession(extendedData, Boolean.TRUE);
                }

                // A non-empty error message only shows the message and leaves every session field
                // unchanged.
                if (session != null && extendedData != null) {

                    if (!session.getErrorMessage().equalsIgnoreCase("")) {

                        showMessage("Something went wrong. Please pay at the meter");
                    } else {

                        maxAllowedTime = session.getMaxtimeMinutesRemaining();
                        purchasedMinutes = session.getTrueUp();
                        requestedAmount = session.getTrueUpCost();
                        maintenanceMode = session.getMaintenance();
                        sessionStart = session.getParkTimestamp();
                        inViolation = session.getInViolation();
                        paymentAllowed = session.getPaymentAllowedNow();
                        sessionRef = session.getSessionId();

                        // This violation reason allows payment even when the server says payment
                        // is not allowed now.
                        if (session.getViolationReason().equalsIgnoreCase("no_parking_entered")) {

                            paymentAllowed = true;
                        }

                        // Free maintenance and no-parking maintenance each show a banner and block
                        // purchases with -1. Any other maintenance state clears maintenanceMode,
                        // so payment goes ahead.
                        if (session.getMaintenance()) {

                            if (session.getMaintenanceFree()) {

                                maintenanceView.setText("MAINTENANCE \n FREE PARKING");
                                maintenanceView.setTextColor(getActivity().getResources().getColor(android.R.color.holo_green_dark));

                                showMaintenance();

                                maxAllowedTime = -1;
                            } else if (!session.getMaintenanceNo()) {

                                if (!session.getInMaintenance()) {

                                    session.getMaintenanceUnenforced().booleanValue();
                                }

                                maintenanceMode = false;
                            } else {

                                maintenanceView.setText("MAINTENANCE \n NO PARKING");
                                maintenanceView.setTextColor(getActivity().getResources().getColor(android.R.color.holo_red_dark));

                                showMaintenance();

                                maxAllowedTime = -1;
                            }
                        } else if (inViolation && !paymentAllowed) {

                            showMessage("Selected spot is in violation.");

                            maxAllowedTime = -1;
                        } else if (!paymentAllowed) {

                            showMessage("Payments are not allowed right now.");

                            maxAllowedTime = -1;
                        }
                    }
                } else {

                    // Without session data or extended data the allowed time is -1, so applyRate
                    // offers nothing for meters other than VirtualMeter.
                    maxAllowedTime = -1;
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        if (!maintenanceMode && paymentAllowed) {

            if (sessions.size() > 0) {

                // Uses ParkingSession's natural ordering; the first element is treated as the
                // latest session.
                Collections.sort(sessions);

                int userId = getActivity().getSharedPreferences("CONSUMER_APP_MOBILE_PREFERENCES",
                        Context.MODE_PRIVATE).getInt("USER_ID", 0);

                ParkingSession latestSession = sessions.get(0);

                int sessionUserId = latestSession.getUserId();

                if (latestSession.getPayments().size() > 0) {

                    // A session owned by another user is only logged; it does not block the
                    // purchase.
                    if (sessionUserId != -1 && userId != sessionUserId) {

                        LoggerService.logEvent(getActivity(), logTag,
                                getActivity().getSharedPreferences("CONSUMER_APP_MOBILE_PREFERENCES", Context.MODE_PRIVATE)
                                        .getString("USER_EMAIL_ID", "") + "Selected spot is already in use by other parker");
                    }

                    int sessionId = latestSession.getId();

                    int paymentCount = 1;

                    int totalMinutes = 0;

                    int lastFreeMinutes = 0;

                    // The count starts at 1 and grows by one for each "NormalPayment" whose method
                    // is not "virt". For example, two such payments of 60 and 30 minutes, the last
                    // with 15 free, give payment number 3 and purchased time 90 - 15 = 75. Only
                    // the last counted payment's free time is subtracted.
                    for (Payment payment : latestSession.getPayments()) {

                        if (payment.getType().equalsIgnoreCase("NormalPayment") && !payment.getMethodType().equalsIgnoreCase("virt")) {

                            paymentCount++;

                            totalMinutes += payment.getRateAmountPurchased();

                            lastFreeMinutes = payment.getFreeTimePurchased();

                            if (!payment.getSourceType().equalsIgnoreCase("app")) {

                                paidAtMeter = true;
                            }
                        }
                    }

                    selectedSpot.setParkingSessionId(sessionId);
                    selectedSpot.setPaymentNumber(paymentCount);
                    selectedSpot.setTimePurchased(totalMinutes - lastFreeMinutes);
                    selectedSpot.setReserved(latestSession.getEstimatedTimeRemaining());
                    selectedSpot.setMeterCode(latestSession.getParkTimestamp());

                    String sessionPlate = latestSession.getPlateNumber();

                    if (!sessionPlate.equalsIgnoreCase("")) {

                        // The session plate is copied into the existing plate object and the plate
                        // controls are locked. Nothing happens here when no plate object exists.
                        if (selectedPlate != null) {

                            selectedPlate.setStateProvId(latestSession.getProvinceId());
                            selectedPlate.setPlateNumber(sessionPlate);

                            addLicensePlateButton.setClickable(false);

                            licensePlateSpinner.setClickable(false);
                        }
                    }
                }
            }

            listener.refreshSpot(selectedSpot);
        }
    }

    /**
     * The dialog cannot be cancelled by the user, so one of the three buttons must be picked. The
     * positive button pays through extendSession, the negative one asks the host for a card
     * payment, and the neutral one only closes.
     */
    private void showPaymentOptions() {

        AlertDialog.Builder builder =new AlertDialog.Builder(getActivity());
        builder.setCancelable(false)
                .setPositiveButton("Meterly account", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        extendSession();

                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Credit/Debit card", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        listener.onPaymentRequested();

                        dialog.dismiss();
                    }
                })
                .setTitle("Please select the payment option")
                .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });

        AlertDialog dialog=builder.create();

        dialog.show();
    }

    String clientToken;

    /**
     * The host is notified whenever the dialog object exists, even if it was never shown.
     */
    public void dismissStatusDialog() {

        if (purchaseStatusDialog != null) {

            purchaseStatusDialog.dismiss();

            listener.onStatusDialogDismissed();
        }
    }

    /**
     * Asks the host to prepare a payment, then offers preset top-ups or a typed amount. Each
     * choice sets merchantAmount and pendingPayment before trying to launch the drop-in. A typed
     * value that is not a number, or not above 0, only shows an alert.
     */
    private void showMerchantAddFunds() {

        listener.onPaymentRequested();

        final Dialog lpDialog = new Dialog(getActivity());
        lpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        lpDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        lpDialog.setContentView(R.layout.dialog_add_money_merchant);
        lpDialog.setCancelable(false);
        lpDialog.show();

        final Button btnCancel = (Button) lpDialog.findViewById(R.id.btnCancel);
        final Button btnAdd = (Button) lpDialog.findViewById(R.id.btnAddBalance);

        final TextView tenDollars = (TextView) lpDialog.findViewById(R.id.textViewTenDollar);
        final TextView twentyDollars = (TextView) lpDialog.findViewById(R.id.textViewTwentyDollar);
        final TextView thirtyDollars = (TextView) lpDialog.findViewById(R.id.textViewThirtyDollar);
        final TextView fortyDollars = (TextView) lpDialog.findViewById(R.id.textViewFortyDollar);
        final TextView fiftyDollars = (TextView) lpDialog.findViewById(R.id.textViewFiftyDollar);

        // Only the labels are changed for merchants; the amounts set by the buttons below are the
        // same for every role.
        if (userRole.equalsIgnoreCase("merchant")) {

            tenDollars.setText("$100.00");
            twentyDollars.setText("$200.00");
            thirtyDollars.setText("$300.00");
            fortyDollars.setText("$400.00");
            fiftyDollars.setText("$500.00");
        }


        final EditText edtAmount = (EditText) lpDialog.findViewById(R.id.editTextAmount);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v2) {

                lpDialog.dismiss();
            }
        });

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v2) {

                lpDialog.dismiss();

                try {
                    merchantAmount = Integer.parseInt(edtAmount.getText().toString());
                } catch (NumberFormatException e) {
                    merchantAmount = 0;
                }

                if (merchantAmount > 0) {

                    pendingPayment = true;

                    launchBraintree();
                } else {

                    AppUtils.showAlertDialog(getActivity(), "Please enter a valid amount to add");
                }
            }
        });

        tenDollars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                lpDialog.dismiss();

                merchantAmount = 100;

                pendingPayment = true;

                launchBraintree();
            }
        });

        twentyDollars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                lpDialog.dismiss();

                merchantAmount = 200;

                pendingPayment = true;

                launchBraintree();
            }
        });

        thirtyDollars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                lpDialog.dismiss();

                merchantAmount = 300;

                pendingPayment = true;

                launchBraintree();
            }
        });

        fortyDollars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                lpDialog.dismiss();

                merchantAmount = 400;

                pendingPayment = true;

                launchBraintree();
            }
        });

        fiftyDollars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                lpDialog.dismiss();

                merchantAmount = 500;

                pendingPayment = true;

                launchBraintree();
            }
        });
    }

    /**
     * Starts the drop-in only once a client token has arrived and a payment is waiting. PayPal is
     * turned off. Because the activity starts the intent, the result goes to the activity's
     * onActivityResult under request code 110.
     */
    private void launchBraintree() {

        if (braintreeReady && pendingPayment) {

            dropInRequest = new DropInRequest();
            dropInRequest.clientToken(clientToken);
            dropInRequest.disablePayPal();

            Log.e(logTag, "launchBraintreeDropInActivity: " + getActivity());

            getActivity().startActivityForResult(dropInRequest.getIntent(getActivity()), 110);
        }
    }

    /**
     * Storing the token and setting the flag first lets a payment that was already waiting launch
     * at once.
     */
    public void onClientTokenReceived(String token) {

        clientToken = token;

        braintreeReady = true;

        launchBraintree();
    }

    /**
     * Merchants are charged their top-up amount; anyone else pays the parking fee plus the
     * convenience fee.
     */
    public int getPaymentAmount() {
        if (userRole.equalsIgnoreCase("merchant")) {
            return merchantAmount;
        } else {

            return parkingFee + convenienceFee;
        }
    }

    /**
     * Working copy of the chosen plate. It is set by loadPlates, selectPlate, setSelectedPlate and
     * the merchant add-plate dialog, changed in place by the spinner, checkLicensePlate and
     * handleParkingSessions, and set to null by resetPurchase.
     */
    ConciergeVehicle selectedPlate = null;
}
