/*
 * Two gender values; declaration order fixes ordinals at MALE 0 and FEMALE 1.
 */
package com.qualeto.mimi.model.domain.mobile;

public enum MobileGender {
	MALE, FEMALE;
}
