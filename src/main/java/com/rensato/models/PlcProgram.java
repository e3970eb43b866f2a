/*
 * Parcelable description of a private label card program: processor, numeric id, UI name, payment
 * method, and whether card on file and a service fee are allowed. A synthetic corporate accounts
 * program with id -9999 is produced by CORPORATE_CARDS_PROGRAM() and recognized by
 * isCorporateCardsProgram. PaymentMethod relies on that check to match old corporate cards.
 * writeToParcel and the private Parcel constructor must keep the same field order and types, or
 * fields would be read into the wrong slots.
 */
package com.rensato.models;

import android.os.Parcel;
import android.os.Parcelable;

public class PlcProgram implements Parcelable {

    private static int CORPORATE_CARDS_PROGRAM_ID = -9999;

    /**
     * Builds a new instance on every call, so identify it with isCorporateCardsProgram rather than
     * by reference.
     */
    public static PlcProgram CORPORATE_CARDS_PROGRAM() {
        return new PlcProgram("corporate", CORPORATE_CARDS_PROGRAM_ID, "Corporate account", "cardone", true, true);
    }

    public String plc_processor;
    public int plc_program_id;
    public String plc_program_name_in_ui;

    private String plc_method;
    private boolean plc_card_on_file;
    private boolean plc_service_fee;

    public PlcProgram(String plcProcessor, int plcProgramId, String plcProgramNameInUi, String method, boolean cardOnFile, boolean serviceFee) {
        super();
        plc_processor = plcProcessor;
        plc_program_id = plcProgramId;
        plc_program_name_in_ui = plcProgramNameInUi;
        plc_method = method;
        plc_card_on_file = cardOnFile;
        plc_service_fee = serviceFee;
    }

    public boolean isCorporateCardsProgram() {
        return plc_program_id == CORPORATE_CARDS_PROGRAM_ID;
    }

    public boolean isCardOneMethod() {
        // Unlike PaymentMethod.isOldCorporate, the method name is matched ignoring case.
        return plc_method == null ? false : "cardone".equalsIgnoreCase(plc_method);
    }

    public boolean isParatransitMethod() {
        return plc_method == null ? false :"paratransit".equalsIgnoreCase(plc_method);
    }

    public boolean allowCardOnFile() {
        return plc_card_on_file;
    }

    public boolean allowServiceFee() {
        return plc_service_fee;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Booleans are written as ints 1 or 0, and the reader treats only 1 as true.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(plc_processor);
        out.writeInt(plc_program_id);
        out.writeString(plc_program_name_in_ui);
        out.writeString(plc_method);
        out.writeInt(plc_card_on_file ? 1 : 0);
        out.writeInt(plc_service_fee ? 1 : 0);
    }

    public static final Parcelable.Creator<PlcProgram> CREATOR = new Parcelable.Creator<PlcProgram>() {
        public PlcProgram createFromParcel(Parcel in) {
            return new PlcProgram(in);
        }

        public PlcProgram[] newArray(int size) {
            return new PlcProgram[size];
        }
    };

    /**
     * Private, so instances come from a parcel only through CREATOR.
     */
    private PlcProgram(Parcel in) {
        //read in same sequence as fields above
        plc_processor = in.readString();
        plc_program_id = in.readInt();
        plc_program_name_in_ui = in.readString();
        plc_method = in.readString();
        plc_card_on_file = in.readInt() == 1;
        plc_service_fee = in.readInt() == 1;
    }
}
