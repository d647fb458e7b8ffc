/*
 * Two sort orders; Secret starts every instance with ASC.
 */
package com.qualeto.android.mimi.models.entities.secret;

public enum Sort {
	ASC,DESC;
	
}
