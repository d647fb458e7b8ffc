package com.qualeto.android.mimi.models.entities;

/**
 * Kind of a notification row. Stored by ordinal, so the order of the constants is fixed.
 */
public enum NotificationType {
	SECRET, SURVEY, CIRCLE_CHANGE, POLL
}
