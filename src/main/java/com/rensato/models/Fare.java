/*
 * Holds a fare breakdown in integer units and derives a total with a ±10% band for display.
 */
package com.rensato.models;

import java.io.Serializable;

public class Fare implements Serializable {
    private int baseFare;
    private int tolls;
    private int extras;
    private int service_fee;
    private int experience_fee;
    private int fare;
    private long discount_program_id;

	public Fare(int baseFare, int tolls, int extras, int service_fee, int experience_fee, int fare, long discount_program_id) {
		this.baseFare = baseFare;
		this.tolls = tolls;
		this.extras = extras;
		this.service_fee = service_fee;
		this.experience_fee = experience_fee;
		this.fare = fare;
        this.discount_program_id = discount_program_id;
	}

    public int getAmount() {
        // Only base fare, tolls and extras are summed; service and experience fees come from
        // getMandatoryFees, and the fare field is separate.
        return baseFare + tolls + extras;
    }
	public int getTolls() { return tolls; }
	public int getExtras() { return extras; }
	public int getMandatoryFees() { return service_fee + experience_fee; }
	public int getFare() { return fare; }
	public long getDiscountProgramId() { return discount_program_id; }

	public int getMinAmount() {
		// Truncates toward zero: an amount of 999 gives (int) 899.1 = 899.
		return (int) (getAmount() * 0.9f);
	}

	public int getMaxAmount() {
		// An amount of 1000 gives 1100, and 999 gives (int) 1098.9 = 1098.
		return (int) (getAmount() * 1.1f);
	}
}
