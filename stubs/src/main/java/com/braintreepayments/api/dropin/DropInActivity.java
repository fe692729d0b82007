// Stand-in for Braintree's drop-in payment screen com.braintreepayments.api.dropin.DropInActivity.
// No card can be entered: it closes at once with RESULT_CANCELED and no nonce, i.e. unpaid. Only when
// a test's own call has set a nonce with setNonceForTest does the next drop-in opened close with
// RESULT_OK and a DropInResult carrying it (the nonce is used once).
package com.braintreepayments.api.dropin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.braintreepayments.api.models.PaymentMethodNonce;

public class DropInActivity extends Activity {

    private static String nonceForTest;

    public static void setNonceForTest(String nonce) {
        nonceForTest = nonce;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String nonce = nonceForTest;
        nonceForTest = null;
        if (nonce == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            data.putExtra(DropInResult.EXTRA_DROP_IN_RESULT, new DropInResult(new PaymentMethodNonce(nonce)));
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
