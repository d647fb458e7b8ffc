/*
 * Holds a contact's client id, name and phone list, with no setters, and defines equality and
 * hashing over all three fields so the two stay consistent.
 */
package com.qualeto.mimi.model.domain.mobile;

import java.util.List;

public class MobileContactEntry {
	private long clientId;
	private String name;
	private List<String> phones;
	
	public MobileContactEntry() {
	}
	
	public MobileContactEntry(long clientId, String name, List<String> phones) {
		this.clientId = clientId;
		this.name = name;
		this.phones = phones;
	}

	public long getClientId() {
		return clientId;
	}

	public String getName() {
		return name;
	}

	public List<String> getPhones() {
		return phones;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit id into an int by XOR of its halves. For example, clientId 1 with a
		// null name and null phones gives 32, then 992, then 30752.
		result = prime * result + (int) (clientId ^ (clientId >>> 32));
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((phones == null) ? 0 : phones.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Using instanceof lets subclass instances compare equal. Phones are compared with
		// List.equals, so order and duplicates matter.
		if (!(obj instanceof MobileContactEntry))
			return false;
		MobileContactEntry other = (MobileContactEntry) obj;
		if (clientId != other.clientId)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (phones == null) {
			if (other.phones != null)
				return false;
		} else if (!phones.equals(other.phones))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "MobileContactEntry [clientId=" + clientId + ", name=" + name
				+ ", phones=" + phones + "]";
	}
}
