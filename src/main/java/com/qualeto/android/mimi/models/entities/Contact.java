/*
 * Represents a phone contact whose constructor derives a sort key by spelling each Chinese
 * character of the display name in toneless pinyin. Contacts order by that key alone, while equals
 * and hashCode use all four fields, so two contacts can compare as 0 yet still be unequal.
 */
package com.qualeto.android.mimi.models.entities;

import java.io.Serializable;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.apache.commons.lang.StringUtils;

public class Contact implements Serializable, Comparable<Contact> {
	private static final long serialVersionUID = 5312023856943300455L;
	/**
	 * Shared across all contacts and set to omit tone digits, so characters that differ only in
	 * tone produce the same key text.
	 */
	public static final HanyuPinyinOutputFormat OUTPUT_FORMAT;
	static {
		OUTPUT_FORMAT = new HanyuPinyinOutputFormat();
		OUTPUT_FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
	}

	private String contactId;
	private String phoneNumber;
	private String displayName;
	// 按照首字母进行的排序key
	private String sortKey;

	/**
	 * Leaves sortKey null, so compareTo on such an instance throws NullPointerException unless
	 * setSortKey is called first.
	 */
	Contact() {
		super();
	}

	/**
	 * The sort key is the display name with each Chinese character spelled in pinyin.
	 */
	public Contact(String contactId, String displayName, String phoneNumber) {
		super();
		this.contactId = contactId;
		this.phoneNumber = phoneNumber;
		// When StringUtils.isEmpty holds for displayName, the phone number is shown instead.
		if (StringUtils.isEmpty(displayName)) {
			this.displayName = phoneNumber;
		} else {
			this.displayName = displayName;
		}
		StringBuilder key = new StringBuilder();
		// String.valueOf turns a null name into "null". That happens when both displayName and
		// phoneNumber are null, and the key then becomes "null".
		for (char c : String.valueOf(this.displayName).toCharArray()) {
			String[] pinyin = null;
			try {
				// A format exception is swallowed, leaving pinyin null so the character itself is
				// used.
				pinyin = PinyinHelper.toHanyuPinyinStringArray(c, OUTPUT_FORMAT);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
			}
			// Uses the first reading of a character with several readings and keeps any character
			// without pinyin as it is. For example, "Tom李" gives "Tomli".
			key.append(pinyin == null || pinyin.length == 0 ? String.valueOf(c) : pinyin[0]);
		}
		this.sortKey = key.toString();
	}

	public String getContactId() {
		return contactId;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getSortKey() {
		return sortKey;
	}

	/**
	 * Changing the key also changes equals and hashCode, so this contact should not be changed
	 * while it sits in a hash-based collection.
	 */
	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

	@Override
	public int compareTo(final Contact another) {
		// Plain String comparison, so it is case-sensitive: uppercase Latin letters sort before
		// lowercase ones, and both sort before most other characters.
		return getSortKey().compareTo(another.getSortKey());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((contactId == null) ? 0 : contactId.hashCode());
		result = prime * result + ((displayName == null) ? 0 : displayName.hashCode());
		result = prime * result + ((phoneNumber == null) ? 0 : phoneNumber.hashCode());
		result = prime * result + ((sortKey == null) ? 0 : sortKey.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof Contact)) {
			return false;
		}
		Contact other = (Contact) obj;
		if (contactId == null) {
			if (other.contactId != null) {
				return false;
			}
		} else if (!contactId.equals(other.contactId)) {
			return false;
		}
		if (displayName == null) {
			if (other.displayName != null) {
				return false;
			}
		} else if (!displayName.equals(other.displayName)) {
			return false;
		}
		if (phoneNumber == null) {
			if (other.phoneNumber != null) {
				return false;
			}
		} else if (!phoneNumber.equals(other.phoneNumber)) {
			return false;
		}
		if (sortKey == null) {
			if (other.sortKey != null) {
				return false;
			}
		} else if (!sortKey.equals(other.sortKey)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "Contact [contactId=" + contactId + ", phoneNumber=" + phoneNumber + ", displayName=" + displayName
				+ ", sortKey=" + sortKey + "]";
	}
}
