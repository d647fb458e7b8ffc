/*
 * Holds a contact's original name, an optional edited name, and a phone list that is created
 * lazily on the first addPhone.
 */
package com.qualeto.android.mimi.models.entities.circle;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class GroupContact {

    private String name;

    private String modifiedName;

    private List<String> phones;

    public GroupContact(String name, String modifiedName) {
        // Phones start as null here, so getPhones returns null until addPhone is called.
        this(name, modifiedName, null);
    }

    public GroupContact(String name, String modifiedName, List<String> phones) {
        this.name = name;
        this.modifiedName = modifiedName;
        // The given list is stored as is, so later addPhone calls append to that same list object.
        this.phones = phones;
    }

    public String getName() {
        return name;
    }

    public String getModifiedName() {
        return modifiedName;
    }

    public void setModifiedName(String modifiedName) {
        this.modifiedName = modifiedName;
    }

    /**
     * Falls back to name whenever StringUtils.isEmpty(modifiedName) is true.
     */
    public String getDisplayName() {
        return StringUtils.isEmpty(modifiedName) ? name : modifiedName;
    }

    public List<String> getPhones() {
        return phones;
    }

    public void addPhone(String phone) {
        if (phones == null) {
            phones = new ArrayList<String>();
        }
        // Duplicate and null phone values are appended without any check.
        phones.add(phone);
    }
}
