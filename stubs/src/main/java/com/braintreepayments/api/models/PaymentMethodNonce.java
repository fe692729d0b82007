// Stand-in for Braintree's com.braintreepayments.api.models.PaymentMethodNonce: the one-time nonce a
// payment method was tokenized to.
package com.braintreepayments.api.models;

public class PaymentMethodNonce {

    private final String nonce;

    public PaymentMethodNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getNonce() {
        return nonce;
    }
}
