/*
 * Promo code details: owner type, driver id, giver name and amounts, plus an optionally attached
 * Driver. The fields are package-private and default to empty strings and 0. isDriverCode accepts
 * a code only when the owner type is "Driver" in any letter case and an attached driver's distance
 * is greater than -1 and below 150.
 */
package com.rensato.models;

public class PromoCode {
    
    public final static String DRIVER="Driver";
    public final static String PASSENGER="Passenger";
    private final static int MAXIMUM_DRIVER_DISTANCE = 150;
    
    String owner_type="";
    String driver_xid ="";
    Driver driver;
    String giver_first_name="";
    int giver_amount=0;
    int receiver_amount=0;
    
    public PromoCode(){
        
    }
    
    public boolean isDriverCode(){
        return DRIVER.equalsIgnoreCase(owner_type) && driver !=null && driver.distance > -1 && driver.distance < MAXIMUM_DRIVER_DISTANCE;
    }
    
    public String getDriverID(){
        return driver_xid;
    }
    
    public Driver getDriver(){
        return driver;
    }
    
    public void setDriver(Driver driver){
        this.driver =driver;
    }
}
