/*
 * Abstract, serializable base for circles, holding an id, a name and whether organization
 * validation is needed, all set once by the constructor. The Jackson annotation writes a minimal
 * class name into the JSON, so subclasses can be told apart when the JSON is read back.
 */
package com.qualeto.mimi.model.domain.mobile;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS)
public abstract class MobileCircle implements Serializable {
    private static final long serialVersionUID = 3188897879615874314L;
    private String id;
    private String name;
    private boolean organizationValidationNeeded;

    MobileCircle() {
    }

    public MobileCircle(String id, String name, boolean organizationValidationNeeded) {
        this.id = id;
        this.name = name;
        this.organizationValidationNeeded = organizationValidationNeeded;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isOrganizationValidationNeeded() {
        return organizationValidationNeeded;
    }

    @Override
    public String toString() {
        return "MobileCircle [id=" + id + ", name=" + name + ", organizationValidationNeeded=" + organizationValidationNeeded + "]";
    }

}
