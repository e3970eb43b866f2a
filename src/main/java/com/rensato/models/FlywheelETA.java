/*
 * Holds a parsed ETA response: a status string and a list of distance and duration entries.
 */
package com.rensato.models;

import java.util.ArrayList;
import java.util.List;

public class FlywheelETA {

	private List<etaDetails> response = new ArrayList<etaDetails>();
    private String status;
    
    private final static String STATUS_OK = "OK";
    
    // -- Functions --
	
    public boolean isSuccess() {
	    // Status must equal "OK", ignoring case, and at least one entry must be present.
	    if (STATUS_OK.equalsIgnoreCase(status) && response.size() > 0) return true;
	    else return false;
    }
    ///-- Getters --
    public static class etaDetails {
        public int distance;
        public int duration;
        public int duration_in_traffic;
        
        public int getDuration() {
        	// Prefers the duration in traffic when it is positive; otherwise the plain duration.
        	return (this.duration_in_traffic > 0) ? this.duration_in_traffic : this.duration;
        }
    }
    
    public List<etaDetails> getEta() {
	    return response;
    }

	public etaDetails getEta(int position) {
		// Throws IndexOutOfBoundsException when position is outside 0..getEtaCount()-1.
		return response.get(position);
	}

	public int getEtaCount() {
		return response.size();
	}

}
