/*
 * Parses one payment JSON object into package-visible fields and orders payments by their
 * timestamp string. The constructor reads the keys in a fixed order, and a missing or mistyped
 * required key throws a JSONException, which is printed and swallowed. Fields read before the
 * failure keep their values, and later ones stay at 0 or null.
 */
package app.parking;

import org.json.JSONException;
import org.json.JSONObject;

public class Payment implements Comparable<Payment> {
	
	int id;
	String paymentTimestamp;
	String transactionNumber;
	String type;
	int amount;
	String sourceType;
	String methodType;
	int subtotal;
	int associatedTransactionFee;
	int freeTimePurchased;
	String rateAmountUom;
	int rateAmountPurchased;
	
	Payment(JSONObject payment) {
		
		try {
			this.id = payment.getInt("id");
			this.paymentTimestamp = payment.getString("payment_timestamp");
			this.transactionNumber = payment.getString("transaction_number");
			this.amount = payment.getInt("amount");
			// The values of no_fine_fee and tax are read and discarded, so both keys must still be
			// present and numeric or parsing stops here.
			payment.getInt("no_fine_fee");
			this.subtotal = payment.getInt("subtotal");
			payment.getInt("tax");
			this.sourceType = payment.getString("source_type");
			this.methodType = payment.getString("method_type");
			this.type = payment.getString("type");
			
			if (payment.has("associated_transaction_fee"))
				this.associatedTransactionFee = payment.getInt("associated_transaction_fee");
			else
				this.associatedTransactionFee = 0;
			
			// An absent key leaves the field at its default of 0. A "null" value also gives 0.
			if (payment.has("free_time_purchased"))
				this.freeTimePurchased = payment.getString("free_time_purchased").equalsIgnoreCase("null") ? 0 : payment.getInt("free_time_purchased");
			
			this.rateAmountPurchased = payment.getInt("rate_amount_purchased");
			// Unlike rate_amount_purchased, the unit key is optional and defaults to an empty
			// string.
			this.rateAmountUom = payment.has("rate_amount_uom") ? payment.getString("rate_amount_uom") : "";
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The order is lexical, so it matches time order only when every timestamp uses the same
	 * fixed-width format; for example, "9:00" sorts after "10:00". A null timestamp on either side
	 * throws.
	 */
	@Override
	public int compareTo(Payment otherPayment) {
		String timestamp = paymentTimestamp;
		String otherTimestamp = otherPayment.getPaymentTimestamp() ;
		return timestamp.compareTo(otherTimestamp);
	}

	public int getAmount() {
		return amount;
	}

	public int getFreeTimePurchased() {
		return freeTimePurchased;
	}

	public String getMethodType() {
		return methodType;
	}

	public int getId() {
		return id;
	}

	public String getPaymentTimestamp() {
		return paymentTimestamp;
	}

	public int getRateAmountPurchased() {
		return rateAmountPurchased;
	}

	public String getRateAmountUom() {
		return rateAmountUom;
	}

	public String getSourceType() {
		return sourceType;
	}

	public int getSubtotal() {
		return subtotal;
	}

	public int getAssociatedTransactionFee() {
		return associatedTransactionFee;
	}

	public String getTransactionNumber() {
		return transactionNumber;
	}

	public String getType() {
		return type;
	}


	/**
	 * This is the only setter, so the purchased rate amount is the one field that can change after
	 * parsing.
	 */
	public void setRateAmountPurchased(int rateAmountPurchased) {
		this.rateAmountPurchased = rateAmountPurchased;
	}
}
