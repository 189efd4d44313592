package com.dorrorio;

/**
 * One web dictionary: its name, a line of explanation, the search address (spot) with %s where
 * the word goes, how far down (pixels) to scroll the loaded page, and whether it is offered.
 */
public class DictEntry
{
	public String  name;
	public String  explanation;
	public int     shift   = 0;
	public boolean enabled = true;
	private String spot;

	public DictEntry(String name)
	{
		this.name = name;
	}

	public String getSpot()
	{
		return spot;
	}

	public void setSpot(String spot)
	{
		this.spot = spot;
	}
}
