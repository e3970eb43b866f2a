/*
 * A vehicle category identified by its slug, with a display name and an optional media URL.
 * Equality and hashing use only the slug. The shared VEHICLE_TYPE_ALL (slug "any") stands for any
 * type. fromSlug returns it for an empty or "any" slug and otherwise creates a type whose name is
 * the slug. The no-argument constructor reads a string resource through App.getContext(), so a
 * context must exist when it runs.
 */
package com.rensato.models;

import android.text.TextUtils;

import com.rensato.impl.App;
import com.rensato.passenger.R;

import java.io.Serializable;

public class VehicleType  implements Serializable {
	private String name;
	private String slug;
	private String mediaUrl;
	
	/**
	 * Created when the class loads, so App.getContext() must already return a context by then.
	 */
	public static final VehicleType VEHICLE_TYPE_ALL = new VehicleType();

    public VehicleType() {
		this.name = App.getContext().getString(R.string.vehicle_type_any);
		this.slug = "any";
	}
	
	
	public VehicleType(String slug) {
		this.name = slug;
		this.slug = slug;
	}

	public VehicleType(String name, String slug) {
		this.name = name;
		this.slug = slug;
	}

	public VehicleType(String name, String slug, String mediaUrl) {
		this.name = name;
		this.slug = slug;
		this.mediaUrl = mediaUrl;
	}

	public String getName() {
		return name;
	}
	public String getSlug() {
		return slug;
	}

	public String getMediaUrl() {
		return mediaUrl;
	}

	/**
	 * The "any", "suv" and "RampVan" slugs, matched case-sensitively, are not experiences; every
	 * other non-null slug is.
	 */
	public boolean isExperience(){
		if(this.slug ==null){
			return false;
		}else{

			return !(this.slug.equals("any") || this.slug.equals("suv") || this.slug.equals("RampVan"));
		}
	}
	
	/**
	 * Assumes slug is non-null, as equals does.
	 */
	@Override
	public int hashCode() {
		return slug.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		VehicleType other = (VehicleType) obj;
		return slug.equals(other.slug);
	}

    /**
     * Every non-empty slug other than "any" gets a fresh instance whose name is the slug itself.
     */
    public static VehicleType fromSlug(String slug) {
        if (TextUtils.isEmpty(slug) || VEHICLE_TYPE_ALL.getSlug().equals(slug)) {
            return VEHICLE_TYPE_ALL;
        } else {
            return new VehicleType(slug);
        }
    }

    /**
     * Compares slugs, so any instance with slug "any" counts, not just the shared one. vt must not
     * be null.
     */
    public static boolean isVehicleTypeAll(VehicleType vt) {
        return VEHICLE_TYPE_ALL.getSlug().equals(vt.getSlug());
    }

}
