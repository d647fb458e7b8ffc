/*
 * Serializable holder pairing a list of Guidance entries with two integer display positions; both
 * positions can be changed after construction, while the list is set only through the constructor.
 */
package com.qualeto.android.mimi.models.entities.secret;

import java.io.Serializable;
import java.util.List;

public class ItemGuidance implements Serializable {

	private static final long serialVersionUID = -7672527698440791967L;
	
	private int displayPosition;
	private int displayItemPosition;
	private List<Guidance> guidances;
	
	/**
	 * Package-private no-argument constructor that leaves both positions at 0 and the list null.
	 */
	ItemGuidance() {}
	
	public ItemGuidance(int displayPosition, int displayItemPosition,
			List<Guidance> guidances) {
		this.displayPosition = displayPosition;
		this.displayItemPosition = displayItemPosition;
		// Stores the caller's list itself, not a copy, so later changes to that list show through
		// getGuidances.
		this.guidances = guidances;
	}

	public int getDisplayItemPosition() {
		return displayItemPosition;
	}
	
	public void setDisplayItemPosition(int displayItemPosition) {
		this.displayItemPosition = displayItemPosition;
	}
	
	public int getDisplayPosition() {
		return displayPosition;
	}
	
	public List<Guidance> getGuidances() {
		return guidances;
	}
	
	public void setDisplayPosition(int displayPosition) {
		this.displayPosition = displayPosition;
	}
	
}
