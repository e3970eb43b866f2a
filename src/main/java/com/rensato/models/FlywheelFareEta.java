/*
 * Holds a fare and ETA estimate response: an error flag and the route's fare components.
 */
package com.rensato.models;

public class FlywheelFareEta {
	public Data data;
	public boolean error;

	public static class Data {
		/**
		 * distance and duration stay -1 when the response omits them.
		 */
		public long distance = -1;
		public long duration = -1;

		public int base_fare;
		public int tolls_fare;
		public int extras_fare;
		public int service_fee;
        public int experience_fee;
		public int fare;
        public long discount_program_id;

		public String polyline;
	}
}
