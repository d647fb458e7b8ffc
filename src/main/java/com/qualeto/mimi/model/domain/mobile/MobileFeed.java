/*
 * Common feed type exposing an id; Jackson tags serialized implementations with a relative class
 * name.
 */
package com.qualeto.mimi.model.domain.mobile;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS)
public interface MobileFeed {
	String getId();	
}
