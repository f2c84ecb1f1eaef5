package net.telbelio;

import java.util.List;

/**
 * An interface that specifies that a given entity is prioritized.
 */
public interface PrioritizedItem extends Comparable {

	/**
	 * Returns whether the item is enabled.
	 */
	public boolean isEnabled();

	/**
	 * Returns the list of addresses associated with this item.
	 * 
	 * @return the List of addresses.
	 */
	public List getAddresses();

	/**
	 * Returns the name of the prioritized item. This does not need to be
	 * unique.
	 * 
	 * @return the name.
	 */
	public String getName();

	/**
	 * Returns the priority of the item.
	 * 
	 * @return the priority for the item.
	 */
	public int getPriority();

}
