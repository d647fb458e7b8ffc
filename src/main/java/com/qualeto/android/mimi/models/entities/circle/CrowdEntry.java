/*
 * Groups a list of crowds under a category name. Both are set once in the constructor and have no
 * setters.
 */
package com.qualeto.android.mimi.models.entities.circle;

import java.util.List;

public class CrowdEntry
{

	private String crowdCategoryName;
	
	private List<Crowd> crowds;

	public CrowdEntry(String crowdCategoryName, List<Crowd> crowds)
	{
		this.crowdCategoryName = crowdCategoryName;
		// The list is stored as passed, so changes the caller makes to it show here.
		this.crowds = crowds;
	}

	public String getCrowdCategoryName()
	{
		return crowdCategoryName;
	}

	public List<Crowd> getCrowds()
	{
		return crowds;
	}
	
}
