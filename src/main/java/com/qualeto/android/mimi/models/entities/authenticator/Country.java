package com.qualeto.android.mimi.models.entities.authenticator;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A region of the phone number picker, read from res/raw/countries.json: the name shown, the
 * dialling code and the identifier that orders the list and gives its section letter.
 */
public class Country implements Parcelable, Comparable<Country> {

	public static final Country DEFAULT = new Country("China", "+86", "China");

	private String name;
	private String code;
	private String identifier;

	public Country() {
	}

	public Country(String name, String code, String identifier) {
		this.name = name;
		this.code = code;
		this.identifier = identifier;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public String getIdentifier() {
		return identifier;
	}

	@Override
	public int compareTo(Country another) {
		return identifier.compareToIgnoreCase(another.identifier);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(code);
		dest.writeString(identifier);
	}

	public static final Parcelable.Creator<Country> CREATOR = new Parcelable.Creator<Country>() {
		@Override
		public Country createFromParcel(Parcel source) {
			return new Country(source.readString(), source.readString(), source.readString());
		}

		@Override
		public Country[] newArray(int size) {
			return new Country[size];
		}
	};
}
