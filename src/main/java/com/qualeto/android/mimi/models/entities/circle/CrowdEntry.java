package com.qualeto.android.mimi.models.entities.circle;

import java.util.List;

/**
 * Groups crowds under one category name. The list is held as passed and not copied.
 */
public class CrowdEntry
{

	/**
	 * The field and its getter share this spelling, so rename both together.
	 */
	private String crwodCategoryName;
	
	private List<Crowd> crowds;

	public CrowdEntry(String crwodCategoryName, List<Crowd> crowds)
	{
		this.crwodCategoryName = crwodCategoryName;
		this.crowds = crowds;
	}

	public String getCrwodCategoryName()
	{
		return crwodCategoryName;
	}

	public List<Crowd> getCrowds()
	{
		return crowds;
	}
	
}
