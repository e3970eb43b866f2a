/*
 * Holds a ride's cancellation charge: the currency, the amount and whether the charge is waived.
 */
package com.rensato.models;

public class CancellationContract {
	public String ride_id;
	public String currency;
	public int amount;
	public boolean waived;
	
	public CancellationContract(String currency, int amount, boolean waived, String rideId) {
		super();
		this.currency = currency;
		this.amount = amount;
		this.waived = waived;
		this.ride_id = rideId;
	}
}
