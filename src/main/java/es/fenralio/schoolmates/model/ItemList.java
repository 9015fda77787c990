/*
 * Holds a list of ad slots and the selected one. getItems never returns null; with no list it
 * returns a new empty list, so items added to that list are not kept.
 */
package es.fenralio.schoolmates.model;

import java.util.ArrayList;
import java.util.List;

public final class ItemList
{
	private List<AdSlot> items;

	public AdSlot selected;

	public ItemList(List<AdSlot> items, AdSlot selected)
	{
		this.items = items;
		this.selected = selected;
	}

	public final List<AdSlot> getItems()
	{
		return (items != null) ? items : new ArrayList<AdSlot>();
	}
}
