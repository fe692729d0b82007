// Stand-in for Braintree's drop-in com.braintreepayments.api.dropin.DropInRequest (drop-in 3.x):
// the options the app sets and the intent that opens the stand-in DropInActivity, which carries
// this request under EXTRA_CHECKOUT_REQUEST.
package com.braintreepayments.api.dropin;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public class DropInRequest implements Parcelable {

    public static final String EXTRA_CHECKOUT_REQUEST = "com.braintreepayments.api.EXTRA_CHECKOUT_REQUEST";

    private String authorization;
    private boolean payPalEnabled = true;

    public DropInRequest() {
    }

    public DropInRequest clientToken(String clientToken) {
        this.authorization = clientToken;
        return this;
    }

    public DropInRequest disablePayPal() {
        this.payPalEnabled = false;
        return this;
    }

    public String getAuthorization() {
        return authorization;
    }

    public boolean isPayPalEnabled() {
        return payPalEnabled;
    }

    public Intent getIntent(Context context) {
        return new Intent(context, DropInActivity.class).putExtra(EXTRA_CHECKOUT_REQUEST, this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the authorization and the PayPal flag are parcelled in this stub, while Braintree's
        // DropInRequest parcels its many other options as well.
        dest.writeString(authorization);
        dest.writeByte(payPalEnabled ? (byte) 1 : (byte) 0);
    }

    protected DropInRequest(Parcel in) {
        authorization = in.readString();
        payPalEnabled = in.readByte() != 0;
    }

    public static final Creator<DropInRequest> CREATOR = new Creator<DropInRequest>() {
        @Override
        public DropInRequest createFromParcel(Parcel in) {
            return new DropInRequest(in);
        }

        @Override
        public DropInRequest[] newArray(int size) {
            return new DropInRequest[size];
        }
    };
}
