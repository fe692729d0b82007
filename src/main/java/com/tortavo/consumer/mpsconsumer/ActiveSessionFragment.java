/*
 * Shows the user's active parking sessions as an expandable list. Each group row is a session with
 * status text and action buttons, and each child row is one payment receipt. showSessions keeps
 * only the sessions the local database marks as purchased and fills a spots list from the same
 * database. It tags sessions with concierge vehicle states and installs a new SessionAdapter. The
 * adapter reads the fragment's sessions and spots fields by the same index, and getGroupView picks
 * text and button visibility from the spot's device type and the session's time, violation and
 * concierge flags. Every button click goes through one listener that finds its row from a
 * ViewHolder tag and forwards the action to the host activity; onAttach and onCreateView must both
 * run before showSessions.
 */
package com.tortavo.consumer.mpsconsumer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortavo.consumer.services.LoggerService;

import app.communication.AppUtils;
import app.parking.ApprovalStatus;
import app.parking.ConciergeVehicle;
import app.parking.DateUtils;
import app.parking.Flags;
import app.parking.MeterSpot;
import app.parking.ParkingLocation;
import app.parking.ParkingSession;
import app.parking.Payment;
import app.storage.ConsumerDbHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

public class ActiveSessionFragment extends androidx.fragment.app.Fragment {
    /**
     * List widget for the sessions; it is made visible only by showSessions when it receives a
     * non-empty list.
     */
    ExpandableListView expandableList;
    SessionAdapter adapter;
    /**
     * Placeholder text shown in awaitingText when there is nothing to list; showSessions writes it
     * again because showMessage can overwrite the same view.
     */
    String emptyMessage = "You have no active parking sessions";
    TextView awaitingText;
    TextView networkErrorView;
    /**
     * Local database singleton. It answers whether a session is purchased, gives the purchased
     * spot for a session and gives the stored concierge plates.
     */
    ConsumerDbHelper sessionStore;
    String logTag = "ActiveSessionFragment";
    /**
     * Replaced by the SessionAdapter constructor. The adapter's getters, the click listener and
     * resetHandler all index into this list by group position.
     */
    ArrayList<ParkingSession> sessions = new ArrayList<>();
    /**
     * Host activity, cast in onAttach; every row action is forwarded to it.
     */
    ActiveSessionListener listener;
    SharedPreferences preferences;
    /**
     * Overwritten with each group position as getGroupView renders it, so it holds the last
     * rendered row rather than a user choice; showSessions resets it to 0.
     */
    int selectedGroup =0;
    /**
     * Read once in onCreateView and put at the front of every log line; it is "" when the
     * preference is absent.
     */
    String userEmail;
    /**
     * Expansion toggle shared by all rows. Row clicks set it and group collapse clears it, and
     * while it is true getGroupView expands each group it renders.
     */
    Boolean allExpanded = false;
    /**
     * Holds one spot per kept session, in the same order, so getSpot(position) describes
     * sessions.get(position).
     */
    ArrayList<MeterSpot> spots = new ArrayList<>();
    /**
     * Reloaded on each showSessions call and matched against session plates in attachPermits.
     */
    ArrayList<ConciergeVehicle> conciergeVehicles = new ArrayList<>();
    /**
     * Set to the id of the first violation whenever an expired violation row is rendered; the
     * click handler reads the id from the session instead.
     */
    int violationId = 0;

    /**
     * Read in onAttach. Together with Flags.conciergeFeatureEnabled, either being true turns on
     * concierge masking for rows whose last normal payment came from a "concierge" source.
     */
    Boolean conciergeBetaEnabled = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view= inflater.inflate(R.layout.fragment_active_session, container, false);
        // The views bound here must exist before showSessions, showMessage or hideSessions is
        // called, since those methods use them without null checks.
        expandableList=(ExpandableListView)view.findViewById(R.id. lvExp);
        awaitingText=(TextView)view.findViewById(R.id.textViewAwaiting);
        // Returns the shared database helper; every later lookup in this fragment goes through it.
        sessionStore = ConsumerDbHelper.getInstance(getActivity());
        awaitingText.setText(emptyMessage);
        // Same preference file that onAttach reads; only the stored email is taken here.
        SharedPreferences prefs = getActivity().getSharedPreferences("CONSUMER_APP_MOBILE_PREFERENCES",Context.MODE_PRIVATE);
        userEmail = (prefs.getString("USER_EMAIL_ID",""));
        // Banner toggled only by setNetworkErrorVisible; the other show and hide methods leave it
        // as it is.
        networkErrorView = (TextView)view.findViewById(R.id.networkError);
        return view;
    }

    /**
     * Hides both the empty text and the list, leaving the fragment blank apart from the network
     * banner.
     */
    public void hideSessions() {
        awaitingText.setVisibility(View.GONE);
        expandableList.setVisibility(View.GONE);
    }

    /**
     * Changes the caller's list in place: unpurchased sessions are removed from it, and the same
     * list object becomes the fragment's sessions field through the adapter constructor.
     */
    public void showSessions(ArrayList<ParkingSession> sessions) {
        ArrayList<ParkingSession> sortedSessions = new ArrayList<>();
        // Cleared first so that spots and the filtered sessions start from empty and grow together
        // in the loop below.
        spots.clear();
        sortedSessions.addAll(sessions);
        selectedGroup = 0;
        // Plates are reloaded before attachPermits so session notes reflect the current stored
        // concierge state.
        conciergeVehicles = sessionStore.getLicencePlates();
        // Tested on the size before filtering. If every session is unpurchased, the list is still
        // made visible, with zero groups, and the empty message is not shown.
        if (sessions.size() > 0) {
            awaitingText.setVisibility(View.GONE);
            expandableList.setVisibility(View.VISIBLE);
            ArrayList<MeterSpot> purchases = new ArrayList<>();
            Collections.sort(sortedSessions);
            // Builds spots parallel to sessions: spots.get(i) is meant for sessions.get(i). A
            // session that is not purchased has no spot to show, so it leaves the list and every
            // later session keeps its own spot.
            for(int i = 0; i < sessions.size(); i++) {
                int psId = sessions.get(i).getId();
                if(sessionStore.isParkingSessionPurchased(psId)) {
                    MeterSpot spot = sessionStore.getPurchasedSpotBySession(psId);
                    spots.add(spot);
                } else {
                    // Decrementing i cancels the loop's increment after the removal shifts later
                    // items left. For example, with [A, B, C] and B unpurchased, i=1 removes B,
                    // becomes 0, then 1 again, so C (now at index 1) is checked.
                    sessions.remove(i--);
                }
            }
            // Runs after filtering, so only the sessions that are displayed get their note set
            // from a concierge vehicle.
            attachPermits(sessions);
            // A fresh adapter is built on every call instead of refreshing the old one, so any
            // expanded state held by the list widget is lost.
            adapter = new SessionAdapter(getActivity(),sessions);
            expandableList.setAdapter(adapter);
        } else {
            awaitingText.setVisibility(View.VISIBLE);
            awaitingText.setText(emptyMessage);
            expandableList.setVisibility(View.GONE);
        }
    }

    /**
     * Adds up the purchased amounts of all payments whose type is "NormalPayment" in any letter
     * case and ignores other types. The total, the park timestamp and the unlock time go to
     * DateUtils.minutesUntil. For example, normal payments of 30 and 60 pass 90. Only the unlock
     * branch of getGroupView uses it.
     */
    private  int computePaidMinutes(ParkingSession session)  {
        String parkDate = session.getParkTimestamp();
        int paidMinutes = 0;
        ArrayList<Payment> payments = session.getPayments();
        for(int x = 0; x < payments.size(); x++) {
            Payment p = payments.get(x);
            if(p.getType().equalsIgnoreCase("NormalPayment"))
                paidMinutes = paidMinutes + p.getRateAmountPurchased();
        }
        return   DateUtils.minutesUntil(parkDate,paidMinutes,session.getUnlockTime());
    }

    /**
     * Replaces the list with a single message. getGroupView's exception handler uses it for its
     * fallback text.
     */
    public void showMessage(String msg) {
        awaitingText.setVisibility(View.VISIBLE);
        awaitingText.setText(msg);
        expandableList.setVisibility(View.GONE);
    }

    public void setNetworkErrorVisible(boolean toShow) {
        networkErrorView.setVisibility(toShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Uses the Activity overload of onAttach, so the host must implement ActiveSessionListener;
     * any other host fails here with a ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (ActiveSessionListener) activity;
            // load shared preferences here.
            preferences = getActivity().getSharedPreferences("CONSUMER_APP_MOBILE_PREFERENCES", Context.MODE_PRIVATE);
            // Writes a static flag that other code can read too, so attaching this fragment
            // refreshes that flag for the whole app.
            Flags.conciergeFeatureEnabled  = preferences.getBoolean("IS_CONCIERGE_FEATURE_ENABLED", false);
            conciergeBetaEnabled = preferences.getBoolean("IS_CONCIERGE_BETA_TESTING", false);
        } catch (ClassCastException e) {
            // The cause is not chained; only the rebuilt message carries the host's toString.
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Callbacks the host activity must provide. Each one corresponds to one row button in
     * buttonClickListener.
     */
    public interface ActiveSessionListener {
        void onPurchaseMeter(ParkingLocation spot);
        void onViewViolation(String domain, int appealId);
        void onLeftButtonClicked(int sessionId);
        void onPurchaseSpot(MeterSpot spot);
        void onNavigate(Double latitude, Double longitude);
    }

    /**
     * Keeps no list of its own. Every getter reads the enclosing fragment's sessions and spots
     * fields, so replacing either field changes what the adapter reports.
     */
    public class SessionAdapter extends BaseExpandableListAdapter {

        private Context context;


        /**
         * Assigning the fragment field here means that building an adapter also decides what
         * resetHandler and the click listener index into.
         */
        public SessionAdapter(Context bContext, ArrayList<ParkingSession> sessions) {
            context=bContext;
            ActiveSessionFragment.this.sessions = sessions;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // The child object is the payment's timestamp, not the Payment itself.
            Payment p = ActiveSessionFragment.this.sessions.get(groupPosition).getPayments().get(childPosition);
            return p.getPaymentTimestamp();
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions, consistent with hasStableIds returning false.
            return childPosition;
        }

        /**
         * Builds one receipt row from the payment at childPosition of the session at
         * groupPosition. A recycled view is reused as it is because every text field is
         * overwritten.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.expandable_list_item, null);
            }
            Payment payment = ActiveSessionFragment.this.sessions.get(groupPosition).getPayments().get(childPosition);

            // The spot is fetched here but not used in the receipt row.
            MeterSpot spot = getSpot(groupPosition);
            TextView txtPurchasedAt = (TextView)convertView.findViewById(R.id.textViewPurchasedAt);

            txtPurchasedAt.setText("Purchased At: " + DateUtils.formatDateAtTime(payment.getPaymentTimestamp()));


            TextView txtAmount = (TextView)convertView.findViewById(R.id.textViewAmount);
            // The total shown adds the convenience fee to the subtotal. For example, subtotal 150
            // and fee 35 pass 185 to DateUtils.formatPrice, and 35 is shown separately in
            // brackets.
            int amt = payment.getSubtotal() + payment.getAssociatedTransactionFee();
            txtAmount.setText("Amount Paid: " + DateUtils.formatPrice(amt) +
                    " (Conv. fee " + DateUtils.formatPrice(payment.getAssociatedTransactionFee()) +
                    ")");

            TextView txtReceiptNo = (TextView)convertView.findViewById(R.id.textViewReceiptNo);
            txtReceiptNo.setText("Receipt No: " + payment.getId());

            TextView txtPurchasedMinutes = (TextView)convertView.findViewById(R.id.textViewPurchasedMinutes);
            // An empty unit means the amount is minutes, formatted as a duration. Otherwise the
            // raw amount is printed next to its unit name.
            if(payment.getRateAmountUom().equalsIgnoreCase("")) {
                txtPurchasedMinutes.setText("Time purchased: " +
                        DateUtils.formatDurationMinutes(payment.getRateAmountPurchased()));
            } else {
                int value = payment.getRateAmountPurchased();
                String times = payment.getRateAmountUom();
                // For amounts of 0 or 1 the last character of the unit is dropped, so 1 with
                // "Hours" reads "1 Hour". This branch is only reached with a non-empty unit, so
                // the substring has at least one character to remove.
                if(value <= 1) {
                    int length = times.length();
                    times = times.substring(0,length - 1);
                }
                txtPurchasedMinutes.setText("Time purchased: " +
                        value + " " + times);
            }


            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Receipt rows per session equal its payment count, including payments of any type.
            return ActiveSessionFragment.this.sessions.get(groupPosition).getPayments().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return ActiveSessionFragment.this.sessions.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return ActiveSessionFragment.this.sessions.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * The whole body is wrapped so that any exception logs a crash line and swaps the list for
         * a fallback message. The expand step after the try still runs, and convertView is
         * returned even if it was not filled in.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            try {

                String parkertype = preferences.getString("PARKER_TYPE", "");
                Boolean conciergeValidate = preferences.getBoolean("IS_CONCIERGE_VALIDATE_SUPPORTED", false);
                // After this assignment, spots.get(selectedGroup) below is the same spot as
                // getSpot(groupPosition).
                selectedGroup = groupPosition;
                final ParkingSession session = (ParkingSession) getGroup(groupPosition);
                ViewHolder holder;
                // A new view gets a new holder. A recycled view already carries the holder set by
                // its previous render, and its fields are overwritten below.
                if (convertView == null) {
                    LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
                    convertView = infalInflater.inflate(R.layout.list_group_header, null);

                    holder = new ViewHolder();

                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                TextView lblListHeader = (TextView) convertView.findViewById(R.id.textViewHeader);
                RelativeLayout parkingView = (RelativeLayout) convertView.findViewById(R.id.rlParkingSessionView);


                ImageView imageViewMaintenanceMode = (ImageView) convertView.findViewById(R.id.image_view_maintenance_mode);

                TextView txtLicencePlate = (TextView) convertView.findViewById(R.id.textViewLicencePlate);
                txtLicencePlate.setText(session.getPlateNumber());

                String timeStamp = session.getParkTimestamp();
                TextView txtTimeStamp = (TextView) convertView.findViewById(R.id.textViewTimeStamp);
                if (!DateUtils.isToday(timeStamp)) {
                    txtTimeStamp.setText("Parked at : " + DateUtils.formatDateAtTime(timeStamp));
                } else {
                    txtTimeStamp.setText("Parked Today " + DateUtils.formatAtTime(timeStamp));
                }
                // A null address clears the text so a recycled row does not keep another session's
                // address.
                if (spots.get(selectedGroup).getAddress() != null) {
                    TextView location = (TextView) convertView.findViewById(R.id.textViewLocation);
                    location.setText(spots.get(selectedGroup).getAddress());
                } else {
                    TextView location = (TextView) convertView.findViewById(R.id.textViewLocation);
                    location.setText("");
                }
                int tickets = spots.get(selectedGroup).getTicketCount();
                TextView txtLicencePlate1 = (TextView) convertView.findViewById(R.id.textViewLicencePlate);
                txtLicencePlate1.setText(session.getPlateNumber());


                TextView purchaseMore = (TextView) convertView.findViewById(R.id.textViewMeterExp);
                TextView textViewFreeTime = (TextView) convertView.findViewById(R.id.textViewFreeTime);
                TextView textViewValidUntil = (TextView) convertView.findViewById(R.id.textViewValidUntil);
                holder.purchaseButton = (Button) convertView.findViewById(R.id.purchaseMoreButton);
                holder.violationButton = (Button) convertView.findViewById(R.id.viewViolationButton);
                holder.unlockButton = (Button) convertView.findViewById(R.id.unlockButton);
                holder.navigateButton = (Button) convertView.findViewById(R.id.navigateButton);
                holder.leftButton = (Button) convertView.findViewById(R.id.buttonIleft);
                // A recycled row keeps what its last session showed, so the views that only some
                // sessions change start from the layout's state.
                purchaseMore.setVisibility(View.VISIBLE);
                holder.violationButton.setVisibility(View.GONE);
                holder.unlockButton.setVisibility(View.GONE);
                imageViewMaintenanceMode.setVisibility(View.GONE);
                parkingView.setVisibility(View.VISIBLE);

                // The click listener reads this position to find the row's spot and session. It is
                // refreshed on each render because recycled views move between positions.
                holder.groupPosition = groupPosition;
                convertView.setTag(holder);
                // Every button carries the same holder as its tag, since onClick receives the
                // clicked view and reads the tag from that view.
                convertView.findViewById(R.id.purchaseMoreButton).setTag(holder);
                convertView.findViewById(R.id.viewViolationButton).setTag(holder);
                convertView.findViewById(R.id.unlockButton).setTag(holder);
                convertView.findViewById(R.id.navigateButton).setTag(holder);
                convertView.findViewById(R.id.buttonIleft).setTag(holder);
                holder.purchaseButton.setOnClickListener(buttonClickListener);
                holder.violationButton.setOnClickListener(buttonClickListener);
                holder.unlockButton.setOnClickListener(buttonClickListener);
                holder.navigateButton.setOnClickListener(buttonClickListener);
                holder.leftButton.setOnClickListener(buttonClickListener);

                // The row itself shares the listener; its id matches no button case, so a row tap
                // falls through to the expand and collapse toggle.
                convertView.setOnClickListener(buttonClickListener);

                MeterSpot meterSpot = getSpot(groupPosition);
                java.util.Calendar c = java.util.Calendar.getInstance();
                int currentSecond = c.get(Calendar.SECOND); // gets seconds of current time so we can ignore it
                int currentMinute = c.get(Calendar.MINUTE);
                int currentHour = c.get(Calendar.HOUR_OF_DAY);
                // Minutes since midnight, with seconds dropped. For example, 14:35 gives 875, and
                // with 90 minutes remaining the valid-until lines pass (875+90)*60 = 57900
                // seconds, which is 16:05, to DateUtils.formatTimeOfDay.
                int currentTime = (currentHour * 60) + currentMinute;

                // All later branches key off this estimate: a positive value takes the paid paths,
                // and zero or less takes the expired paths.
                int remainingTime = session.getEstimatedTimeRemaining();
                
                ArrayList<Payment> payments = session.getPayments();
                Boolean handicap = session.getHandicap();
                int totalTimePurchased = 0;
                int freeTime = 0;
                String uom = "";
                String source = "";
                // Purchased amounts are summed over every normal payment, but free time, unit and
                // source are overwritten on each match, so they come from the last normal payment
                // in list order. With no normal payment, unit and source stay "".
                for(Payment payment : payments) {
                    String type = payment.getType();
                    if(type.equalsIgnoreCase("NormalPayment")) {
                        totalTimePurchased = totalTimePurchased + payment.getRateAmountPurchased();
                        freeTime = payment.getFreeTimePurchased();
                        uom = payment.getRateAmountUom();
                        source = payment.getSourceType();
                    }
                }
                // For example, normal payments of 60 and 30 where the last carries 15 free minutes
                // give 90 - 15 = 75.
                int timePurchasedOnThisSpot = totalTimePurchased - freeTime;

                // For a concierge-sourced session with concierge enabled, the row shows the
                // concierge icon. The address and navigate button are hidden, and the safety note
                // is shown, until attachPermits has set the session note to "verified".
                if(source.equalsIgnoreCase("concierge")  && (Flags.conciergeFeatureEnabled || conciergeBetaEnabled)) {
                    convertView.findViewById(R.id.imageViewConcierge).setVisibility(View.VISIBLE);
                    if(!session.getNote().equalsIgnoreCase("verified")) {
                        TextView location = (TextView) convertView.findViewById(R.id.textViewLocation);
                        location.setText("Address : ****");
                        convertView.findViewById(R.id.textViewLocation).setVisibility(View.VISIBLE);
                        convertView.findViewById(R.id.navigateButton).setVisibility(View.INVISIBLE);
                        convertView.findViewById(R.id.textView_hidden_for_safety_note).setVisibility(View.VISIBLE);
                    }else {
                        convertView.findViewById(R.id.navigateButton).setVisibility(View.VISIBLE);
                        convertView.findViewById(R.id.textView_hidden_for_safety_note).setVisibility(View.GONE);
                    }
                }else {
                    convertView.findViewById(R.id.imageViewConcierge).setVisibility(View.GONE);
                    convertView.findViewById(R.id.navigateButton).setVisibility(View.VISIBLE);
                    convertView.findViewById(R.id.textView_hidden_for_safety_note).setVisibility(View.GONE);
                }
                // Unboxes the session's handicap value to show or hide the wheelchair icon.
                if (!handicap) {
                    convertView.findViewById(R.id.imageViewWheelChairIcon).setVisibility(View.GONE);
                }
                else {
                    convertView.findViewById(R.id.imageViewWheelChairIcon).setVisibility(View.VISIBLE);
                }

                // The left button exists only for virtual meters; its click reports the spot's
                // parking session id to the host.
                if(!meterSpot.getDeviceType().equalsIgnoreCase("VirtualMeter")) {
                    holder.leftButton.setVisibility(View.GONE);
                } else {
                    holder.leftButton.setVisibility(View.VISIBLE);

                }

                // Meter-type rows show a spot name and a status chosen by a chain of checks: free
                // time with nothing left, then initial grace, then paid time remaining, then
                // expired or violation.
                if(meterSpot.getDeviceType().equalsIgnoreCase("Meter") ||
                        meterSpot.getDeviceType().equalsIgnoreCase("VirtualMeter")) {
                    String spotLabel;
                    // A spot whose comments equal "flint, MI" in any letter case is labelled
                    // "Space" instead of "Spot".
                    if(meterSpot.getComments().equalsIgnoreCase("flint, MI")) {
                        spotLabel = "Space : ";
                    }
                    else {
                        spotLabel = "Spot : ";
                    }
                    // The spot name is masked with the same rule as the address above:
                    // concierge-sourced, concierge enabled and not yet verified.
                    if(source.equalsIgnoreCase("concierge") && (Flags.conciergeFeatureEnabled || conciergeBetaEnabled)) {
                        if(!session.getNote().equalsIgnoreCase("verified")) {
                            lblListHeader.setText(spotLabel + "****");
                        } else {
                            lblListHeader.setText(spotLabel + session.getSpotName());
                        }
                    } else {
                        lblListHeader.setText(spotLabel + session.getSpotName());
                    }

                    int freeTimeRemaining = session.getFreeTimeRemaining();
                    String maintenanceMode = meterSpot.getMaintenanceModeText();
                    // The free-time line is changed only when the maintenance text is "true". In
                    // other cases it keeps whatever state the layout or a recycled row left.
                    if(maintenanceMode.equalsIgnoreCase("true")) {
                        meterSpot.getRateCode();
                        if(freeTimeRemaining > 0) {
                            textViewFreeTime.setVisibility(View.VISIBLE);
                            textViewFreeTime.setText("Includes free time :" + DateUtils.formatDurationMinutes(freeTimeRemaining));
                        } else
                            textViewFreeTime.setVisibility(View.GONE);
                    }

                    // Free time still left with no paid time remaining takes priority over every
                    // other state. For example, 10 free minutes with remainingTime 0 shows
                    // "Parking expires in" with 10 minutes and hides the purchase button.
                    if (freeTimeRemaining > 0 && remainingTime<=0) {
                        LoggerService.logEvent(getActivity(), logTag, userEmail + "Spot name = " + session.getSpotName() + " Free time remaining = " + freeTimeRemaining + " Hiding purchase more button for free time remaining condition");
                        purchaseMore.setTextColor(getResources().getColor(R.color.color_mps_green));
                        holder.purchaseButton.setVisibility(View.INVISIBLE);
                        purchaseMore.setText("Parking expires in " + DateUtils.formatDurationMinutes(freeTimeRemaining));
                        textViewValidUntil.setVisibility(View.GONE);
                    } else {
                        // During the session's initial grace period the purchase button is hidden
                        // and the status text is cleared.
                        if (session.getInGracePeriod()) {
                            LoggerService.logEvent(getActivity(), logTag, userEmail + "Spot name = " + session.getSpotName() + " Max time = " + meterSpot.getSessionType() + " Time purchased on the spot= " + timePurchasedOnThisSpot + " Estimated time remaining = " + remainingTime+ " Hiding purchase more button for initial grace period");
                            holder.purchaseButton.setVisibility(View.INVISIBLE);
                            purchaseMore.setText("");
                        } else {
                            if (remainingTime > 0) {
                                // Once the maximum time has been paid, the expiry and valid-until
                                // lines are shown but the purchase button stays hidden.
                                if (session.getHasPaidForMaxTime()) {
                                    LoggerService.logEvent(getActivity(), logTag, userEmail + "Spot name = " + session.getSpotName() + " Max time = " + meterSpot.getSessionType() + " Time purchased on the spot= " + timePurchasedOnThisSpot + " Estimated time remaining = " + remainingTime+ " Hiding purchase more button for maximum time purchased condition");
                                    holder.purchaseButton.setVisibility(View.INVISIBLE);
                                    purchaseMore.setTextColor(getResources().getColor(R.color.color_mps_green));
                                    purchaseMore.setText("Parking expires in " + DateUtils.formatDurationMinutes(remainingTime));
                                    textViewValidUntil.setVisibility(View.VISIBLE);
                                    textViewValidUntil.setText("Valid until : " + DateUtils.formatTimeOfDay((currentTime + remainingTime) * 60));
                                    purchaseMore.setTextColor(getResources().getColor(R.color.color_mps_green));
                                }
                                else {
                                    // More time can be bought only while the session reports
                                    // remaining max-time minutes. Concierge-sourced rows with
                                    // concierge enabled still hide the button.
                                    if(session.getMaxtimeMinutesRemaining() != 0) {
                                        if (remainingTime > 0) {
                                            LoggerService.logEvent(getActivity(), logTag, userEmail + "Spot name = " + session.getSpotName() + " Max time = " + meterSpot.getSessionType() + " Time purchased on the spot= " + timePurchasedOnThisSpot + " Estimated time remaining = " + remainingTime + " Purchase more is visible");
                                            purchaseMore.setTextColor(getResources().getColor(R.color.color_mps_green));
                                            purchaseMore.setText("Parking expires in " + DateUtils.formatDurationMinutes(remainingTime));
                                            textViewValidUntil.setVisibility(View.VISIBLE);
                                            textViewValidUntil.setText("Valid until : " + DateUtils.formatTimeOfDay((currentTime + remainingTime) * 60));

                                            if (source.equalsIgnoreCase("concierge") && (Flags.conciergeFeatureEnabled || conciergeBetaEnabled))
                                                holder.purchaseButton.setVisibility(View.INVISIBLE);
                                            else
                                                holder.purchaseButton.setVisibility(View.VISIBLE);

                                        }

                                    } else {
                                        // Zero max-time minutes remaining shows the same expiry
                                        // lines as the fully-paid case, with the purchase button
                                        // hidden.
                                        LoggerService.logEvent(getActivity(), logTag, userEmail + "Spot name = " + session.getSpotName() + " Max time = " + meterSpot.getSessionType() + " Time purchased on the spot= " + timePurchasedOnThisSpot + " Estimated time remaining = " + remainingTime+ " Hiding purchase more button for extended data max time remaining zero condition");
                                        holder.purchaseButton.setVisibility(View.INVISIBLE);
                                        purchaseMore.setTextColor(getResources().getColor(R.color.color_mps_green));
                                        purchaseMore.setText("Parking expires in " + DateUtils.formatDurationMinutes(remainingTime));
                                        textViewValidUntil.setVisibility(View.VISIBLE);
                                        textViewValidUntil.setText("Valid until : " + DateUtils.formatTimeOfDay((currentTime + remainingTime) * 60));
                                        purchaseMore.setTextColor(getResources().getColor(R.color.color_mps_green));
                                    }

                                }
                            }
                            else {
                                // With no time left the purchase button is hidden first. The
                                // branches below may replace it with the violation or unlock
                                // button.
                                LoggerService.logEvent(getActivity(), logTag, userEmail + "Spot name = " + session.getSpotName() + " Max time = " + meterSpot.getSessionType() + " Time purchased on the spot= " + timePurchasedOnThisSpot + " Estimated time remaining = " + remainingTime+ " Hiding purchase more button for Violation condition");
                                holder.purchaseButton.setVisibility(View.INVISIBLE);
                                // A session in maintenance, out of service, voided or flagged with
                                // a pin code shows the maintenance image instead of the parking
                                // details. resetHandler sets the pin-code flag.
                                if (!session.getInMaintenance() &&
                                       !session.getOutOfService()
                                      && !session.getVoided()
                                      && !session.getPinCode()) {
                                    if (session.getInViolation()) {
                                        purchaseMore.setText("Parking expired");
                                        purchaseMore.setTextColor(getResources().getColor(R.color.color_mps_red));
                                        imageViewMaintenanceMode.setVisibility(View.GONE);
                                        parkingView.setVisibility(View.VISIBLE);
                                        if (session.getViolations().size() > 0) {
                                            // Only the first violation is used; the view button
                                            // opens the first violation of its own row's session.
                                            ApprovalStatus status = session.getViolations().get(0);
                                            violationId = status.getId();
                                            String state = status.getState();
                                            Boolean adminApproved = status.getAdminApproved();
                                            // For concierge or merchant-validated sessions, the
                                            // violation button appears only when max time was
                                            // paid, the first violation is not "void" and it is
                                            // admin approved; adminApproved is unboxed here.
                                            if (session.getConcierge() || session.getMerchantValidated()) {

                                                if (session.getHasPaidForMaxTime() && !state.equalsIgnoreCase("void") && adminApproved) {
                                                    holder.violationButton.setVisibility(View.VISIBLE);
                                                    holder.purchaseButton.setVisibility(View.GONE);

                                                } else {
                                                    holder.purchaseButton.setVisibility(View.INVISIBLE);
                                                }
                                            } else {

                                                // Locked or ticketed sessions show the violation
                                                // button for an approved, non-void violation and
                                                // print the violation time when it is known.
                                                if (session.getLocked() || session.getTicketIssued()) {
                                                    if (adminApproved && !state.equalsIgnoreCase("void")) {
                                                        holder.violationButton.setVisibility(View.VISIBLE);
                                                        holder.purchaseButton.setVisibility(View.GONE);
                                                    }
                                                    else {
                                                        holder.purchaseButton.setVisibility(View.INVISIBLE);
                                                    }

                                                    if (session.getViolationTimestamp() != null) {
                                                        purchaseMore.setText("Violation Time : " + DateUtils.formatDateAtTime(session.getViolationTimestamp()));
                                                    }
                                                } else {
                                                    // A violation grace time takes precedence over
                                                    // true-up and unlock, and shows only the remaining
                                                    // grace text.
                                                    if (session.getHasVioGraceTime()) {
                                                        String graceTime = "Grace period : " + DateUtils.formatClockMinutes(session.getVioGraceTime()) + " Minute(s)";
                                                        purchaseMore.setText(graceTime);
                                                    } else {
                                                        // With true-up active and not suppressed by
                                                        // maintenance, a non-zero true-up amount shows the
                                                        // minutes to buy and the unlock button. That
                                                        // button's click goes to onPurchaseSpot.
                                                        if (session.getTrueUpEnabled() && !session.getMaintenanceUnenforced()) {
                                                            if (session.getTrueUp() != 0) {
                                                                purchaseMore.setText("To remove violation purchase:" + session.getTrueUp() + " Min(s)");
                                                                holder.purchaseButton.setVisibility(View.GONE);
                                                                holder.unlockButton.setVisibility(View.VISIBLE);
                                                            } else {
                                                                holder.purchaseButton.setVisibility(View.GONE);
                                                                holder.unlockButton.setVisibility(View.INVISIBLE);
                                                                if (session.getViolationTimestamp() != null) {
                                                                    purchaseMore.setText("Violation Time : " + DateUtils.formatDateAtTime(session.getViolationTimestamp()));
                                                                }
                                                            }
                                                        } else {
                                                            // Unlock applies only while the unlock count is
                                                            // below its maximum.
                                                            if (session.getUnlockEnabled() && (session.getUnlockCount() < session.getUnlockMax()) && !session.getMaintenanceUnenforced()) {
                                                                int paidMinutes = computePaidMinutes(session);
                                                                // Takes the smaller of remaining max time and paid
                                                                // minutes. For example, 45 remaining and 30 paid
                                                                // gives "Minutes to pay or receive ticket:30", shown
                                                                // with the unlock button.
                                                                int minutes = (session.getMaxtimeMinutesRemaining() < paidMinutes) ? session.getMaxtimeMinutesRemaining() : paidMinutes;
                                                                if (minutes > 0) {
                                                                    purchaseMore.setText("Minutes to pay or receive ticket:" + minutes);
                                                                    holder.purchaseButton.setVisibility(View.GONE);
                                                                    holder.unlockButton.setVisibility(View.VISIBLE);
                                                                } else {
                                                                    if (session.getViolationTimestamp() != null) {
                                                                        purchaseMore.setText("Violation Time : " + DateUtils.formatDateAtTime(session.getViolationTimestamp()));
                                                                    }
                                                                    holder.purchaseButton.setVisibility(View.INVISIBLE);
                                                                }
                                                            } else {
                                                                if (session.getViolationTimestamp() != null) {
                                                                    purchaseMore.setText("Violation Time : " + DateUtils.formatDateAtTime(session.getViolationTimestamp()));
                                                                }
                                                            }
                                                        }
                                                    }

                                                }
                                            }
                                        }
                                    } else {
                                        // Expired but not in violation: only a violation grace
                                        // time changes the row, and in that case the purchase
                                        // button is made visible again.
                                        if (session.getHasVioGraceTime()) {
                                            String graceTime = "Grace period : " + DateUtils.formatClockMinutes(session.getVioGraceTime()) + " Minute(s)";
                                            purchaseMore.setText(graceTime);
                                            holder.purchaseButton.setVisibility(View.VISIBLE);
                                        }
                                    }
                                } else {
                                    imageViewMaintenanceMode.setVisibility(View.VISIBLE);
                                    parkingView.setVisibility(View.GONE);
                                    purchaseMore.setText("Parking expired");
                                    purchaseMore.setTextColor(getResources().getColor(R.color.color_mps_red));
                                }
                                // The valid-until line is hidden on every expired path because
                                // there is no future end time to show.
                                textViewValidUntil.setVisibility(View.GONE);

                            }
                        }
                    }
                }
                else if(meterSpot.getDeviceType().equalsIgnoreCase("Kiosk") ||
                        meterSpot.getDeviceType().equalsIgnoreCase("VirtualKiosk")) {
                    // Kiosk rows hide the free-time and valid-until lines and the status text. The
                    // header uses the spot's comments as the lot name.
                    textViewFreeTime.setVisibility(View.GONE);
                    textViewValidUntil.setVisibility(View.GONE);
                    purchaseMore.setVisibility(View.INVISIBLE);
                    // The concierge icon is only turned on here. When the flag is false, the icon
                    // keeps the state set by the source check above.
                    boolean isConcierge = session.getConciergeFlag();
                    if(isConcierge) {
                        convertView.findViewById(R.id.imageViewConcierge).setVisibility(View.VISIBLE);
                    }
                    lblListHeader.setText("Lot : " + meterSpot.getComments());
                    Boolean finalShortened = false;
                    // A null shortened value counts as false.
                    if(session.getShortened() != null) {
                        finalShortened = session.getShortened();
                    }
                    // Marks permits whose end falls on a day edge. A shortened session with such a
                    // permit cannot buy more time.
                    Boolean isPermitValidToMidnight = DateUtils.isAtDayEdge(session.getPermitValidTo());
                    DateUtils.formatDateTimeUs(session.getPermitValidTo());
                    // For kiosks, the purchase button needs remaining time and isWithinLimit, and
                    // shortened sessions must also not end at the day edge.
                    if(remainingTime > 0) {
                        if(finalShortened) {
                            if(isPermitValidToMidnight) {
                                LoggerService.logEvent(getActivity(), logTag, userEmail + "Kiosk name = " + session.getSpotName() + " Estimated time remaining = " + remainingTime + " isPermitValidToMidnight = " + isPermitValidToMidnight + " shortened = " + finalShortened + " hiding purchase more");
                                // Hide purchase More button and Valid until 11:59 PM
                                textViewValidUntil.setText("Valid until 11:59 PM");
                                convertView.findViewById(R.id.purchaseMoreButton).setVisibility(View.INVISIBLE);
                            } else
                                if(isWithinLimit(meterSpot, timePurchasedOnThisSpot, uom)) {
                                    LoggerService.logEvent(getActivity(), logTag, userEmail + "Kiosk name = " + session.getSpotName() + " Estimated time remaining = " + remainingTime + " isPermitValidToMidnight = " + isPermitValidToMidnight + " shortened = " + finalShortened + " Purchase more is visible");
                                    if(source.equalsIgnoreCase("concierge") && (Flags.conciergeFeatureEnabled || conciergeBetaEnabled))
                                        holder.purchaseButton.setVisibility(View.INVISIBLE);
                                    else
                                        holder.purchaseButton.setVisibility(View.VISIBLE);
                                    textViewValidUntil.setText("Valid until : " + DateUtils.formatTimeOfDay((currentTime + remainingTime) * 60));

                                } else {
                                    LoggerService.logEvent(getActivity(), logTag, userEmail + "Kiosk name = " + session.getSpotName() + " Max time = " + meterSpot.getSessionType() + " Time purchased on the spot= " + timePurchasedOnThisSpot + " Estimated time remaining = " + remainingTime + " isPermitValidToMidnight = " + isPermitValidToMidnight + " shortened = " + finalShortened + " hiding purchase more");
                                    holder.purchaseButton.setVisibility(View.INVISIBLE);

                                }
                        } else {
                            // A session that is not shortened offers more time whenever
                            // isWithinLimit allows it, unless it is concierge-sourced with
                            // concierge enabled.
                            if(isWithinLimit(meterSpot, timePurchasedOnThisSpot, uom)) {
                                LoggerService.logEvent(getActivity(), logTag, userEmail + "Kiosk name = " + session.getSpotName() + " Estimated time remaining = " + remainingTime + " Max time = " + meterSpot.getSessionType() + " Time purchased on the spot= " + timePurchasedOnThisSpot + " shortened = " + finalShortened + " Purchase more is visible");
                                if(source.equalsIgnoreCase("concierge") && (Flags.conciergeFeatureEnabled || conciergeBetaEnabled))
                                    holder.purchaseButton.setVisibility(View.INVISIBLE);
                                else
                                    holder.purchaseButton.setVisibility(View.VISIBLE);
                            }
                            else {
                                LoggerService.logEvent(getActivity(), logTag, userEmail + "Kiosk name = " + session.getSpotName() + " Estimated time remaining = " + remainingTime + " Max time = " + meterSpot.getSessionType() + " Time purchased on the spot= " + timePurchasedOnThisSpot + " shortened = " + finalShortened + " hiding purchase more");
                                holder.purchaseButton.setVisibility(View.INVISIBLE);
                            }
                        }
                    } else {
                        // No remaining time at a kiosk only hides the purchase button; no
                        // violation details are shown for kiosks.
                        LoggerService.logEvent(getActivity(), logTag, userEmail + "Kiosk name = " + session.getSpotName() + " Estimated time remaining = " + remainingTime + " shortened = " + finalShortened + " hiding purchase more button for Violation condition");
                        holder.purchaseButton.setVisibility(View.INVISIBLE);
                    }
                }
            } catch (Exception ex) {
                // Logs the exception message with the user email, then replaces the whole list
                // with a fallback message rather than one broken row.
                LoggerService.logEvent(getActivity(), logTag, userEmail + "MOBILECRASH in getGroupView " + ex.getMessage());
                ex.printStackTrace();
                ActiveSessionFragment.this.showMessage("Your payment was successful. Due to technical reasons, we are not able to show your active session. Please check the meter for time remaining on your session. Thanks");
            }
            // While allExpanded is set, every group expands as it is drawn, so one row tap opens
            // all rows as they are rendered.
            if(allExpanded) {
                expandableList.expandGroup(groupPosition);
            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are positions, which change when sessions are removed or reordered.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Caches the row's buttons and position. The same instance is the tag of the row view and
         * of each of its buttons.
         */
        private class ViewHolder {
            int groupPosition;
            Button purchaseButton;
            Button violationButton;
            Button unlockButton;
            Button navigateButton;
            Button leftButton;
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
            // Clearing the flag makes the next row tap expand again. For example, tap 1 sets it
            // and expands, tap 2 sees it set and collapses, and this reset makes tap 3 expand.
            allExpanded = false;
            super.onGroupCollapsed(groupPosition);
        }
    }

    /**
     * Decides whether more time may be bought, using limits read from the spot's numbered fields.
     * For minutes, it is true while the amount purchased is under the minute limit, or else when
     * any larger unit has a positive limit. For example, 90 purchased against a 120-minute limit
     * gives true. For hours the rule is the same one unit up. For any other unit, including "",
     * the result stays false.
     */
    private Boolean isWithinLimit(MeterSpot spot, int timePurchased, String uom) {
        Boolean result = false;
        int minutes = spot.getBayNumber();
        int hours = spot.getLevelNumber();
        int days = spot.getSpotNumber();
        int weeks = spot.getLotNumber();
        int months = spot.getZoneNumber();
        int years = spot.getZoneNumber();
        if(uom.equalsIgnoreCase("Minutes")) {
            if(timePurchased < minutes) {
                result = true;
            } else {
                result = ((hours > 0) || (days > 0) || (weeks > 0) || (months > 0) || (years > 0));
            }
        } else if(uom.equalsIgnoreCase("Hours")) {
            if(timePurchased < hours) {
                result = true;
            } else {
                result = ((days > 0) || (weeks > 0) || (months > 0) || (years > 0));
            }
        } else if(uom.equalsIgnoreCase("Days")) {

        }
        return result;
    }

    HashMap<String, ConciergeVehicle> licencePlates = new HashMap<>();

    /**
     * Copies each matching vehicle's concierge state into the session note, comparing plates
     * without regard to letter case. If several vehicles match, the last one wins, and a session
     * with no match keeps its existing note.
     */
    private void attachPermits(ArrayList<ParkingSession> sessions) {
        for(int x = 0; x < sessions.size(); x++) {
            ParkingSession session = sessions.get(x);
            for (ConciergeVehicle vehicle : conciergeVehicles) {
                if (session.getPlateNumber().equalsIgnoreCase(vehicle.getPlateNumber())) {
                    sessions.get(x).setNote(vehicle.getConciergeState());
                }
            }
        }
    }

    private ParkingLocation findMeter(int groupPosition) {
        return null;
    }

    /**
     * Index-based lookup that relies on spots and sessions staying aligned; a position past the
     * end throws.
     */
    private MeterSpot getSpot(int groupPosition) {
        return spots.get(groupPosition);
    }

    /**
     * Single listener for the row and all of its buttons. It chooses the action by view id and
     * finds the row through the holder tag.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Every view given this listener carries a holder tag, so the cast and
            // holder.groupPosition work for both buttons and rows.
            final SessionAdapter.ViewHolder holder = (SessionAdapter.ViewHolder) view.getTag();

            MeterSpot thisSpot = getSpot(holder.groupPosition);
            ParkingLocation location = null;
            if(thisSpot == null) {
                location = findMeter(holder.groupPosition);
            }
            switch(view.getId()) {
                // A known spot is sent to onPurchaseSpot. Otherwise a location is tried, and if
                // there is none a toast is shown.
                case R.id.purchaseMoreButton:
                    if (thisSpot != null)
                        listener.onPurchaseSpot(thisSpot);
                    else {
                        if (location != null) {
                            listener.onPurchaseMeter(location);
                        } else {
                            AppUtils.showToast(getActivity(), "Something went wrong, please try later");
                        }
                    }
                    break;
                // Unlock and true-up payments reuse the purchase flow by sending the same spot to
                // onPurchaseSpot.
                case R.id.unlockButton:
                    if (thisSpot != null)
                        listener.onPurchaseSpot(thisSpot);
                    break;
                // The spot's subdomain goes to the host together with the violation id.
                case R.id.viewViolationButton:
                    if(thisSpot != null)
                        listener.onViewViolation(thisSpot.getSubDomain(),
                                sessions.get(holder.groupPosition).getViolations().get(0).getId());
                    break;
                case R.id.navigateButton:
                    if(thisSpot != null)
                        listener.onNavigate(thisSpot.getLatitude(),thisSpot.getLongitude());
                    else
                    if(location != null) {
                        listener.onNavigate(location.getLatitude(), location.getLongitude());

                    } else {
                        AppUtils.showToast(getActivity(), "Something went wrong, please try later");
                    }
                    break;
                // Sends the parking session id stored on the spot, not the session's own id.
                case R.id.buttonIleft:
                    if(thisSpot != null) {
                        listener.onLeftButtonClicked(thisSpot.getParkingSessionId());
                    } else {
                        AppUtils.showToast(getActivity(), "Something went wrong, please try later");
                    }
                    break;
                // Any view without a button id is the row itself, and tapping it toggles expansion
                // through allExpanded.
                default:
                    if(!allExpanded) {
                        allExpanded = true;
                        expandableList.expandGroup(holder.groupPosition);
                    } else {
                        expandableList.collapseGroup(holder.groupPosition);
                    }
                    break;
            }
        }
    };

    /**
     * Takes a message whose bundle holds "time" and "position"; a missing key reads as 0. It
     * writes the new remaining time into that session, sets its pin-code flag and redraws the
     * list. If the time is 0 or less, the row then takes the maintenance display in getGroupView.
     * The position must index the current sessions list, and adapter must already exist.
     */
    Handler resetHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            int remainingTime = bundle.getInt("time");
            int groupPosition = bundle.getInt("position");
            ParkingSession thisSession = ActiveSessionFragment.this.sessions.get(groupPosition);
            thisSession.setEstimatedTimeRemaining(remainingTime);
            ActiveSessionFragment.this.sessions.get(groupPosition).setPinCode(true);
            adapter.notifyDataSetChanged();

        }
    };
}
