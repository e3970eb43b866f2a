/*
 * Holds a nearby driver's position, distance and vehicle details.
 */
package com.rensato.models;

public class Driver {
	
	public double latitude;
	public double longitude;
	/**
	 * -1 until a distance is supplied.
	 */
	public double distance = -1;
    public int id;
    public String name;
    public Vehicle vehicle;
    
    public Driver()
    {
    }
    public double getDistance()
    {
        return this.distance;
    }
    
    public class Vehicle
    {
        public String fleet_name;
        public int fleet_id;
        public int id;
    }
}
