package net.telbelio;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Convenience class for implementing PrioritizedItem objects.
 */
public abstract class AbstractPriorityService implements PrioritizedItem {

	/**
	 * Logger shared by all subclasses.
	 */
	protected static final Logger LOG = Logger.getLogger(AbstractPriorityService.class.getName());

	/**
	 * The priority for this service.
	 */
	private final int priority;

	/**
	 * The name of the service.
	 */
	private final String name;

	/**
	 * Convert the collection of InetAddresses into a List of host addresses.
	 * 
	 * @param addresses
	 *            the InetAddresses
	 * @return the List of host addresses.
	 */
	protected static List toHostAddresses(Collection addresses) {
		// Output keeps the collection's iteration order. Every element must be an InetAddress, or
		// the cast throws ClassCastException.
		List list = new ArrayList(addresses.size());
		Iterator i = addresses.iterator();
		while (i.hasNext()) {
			InetAddress address = (InetAddress) i.next();
			list.add(address.getHostAddress());
		}
		return list;
	}

	/**
	 * Creates a new AbstractPriorityService with the specified name and
	 * priority.
	 * 
	 * @param name
	 *            the name of the service.
	 * @param priority
	 *            the priority for the service.
	 */
	protected AbstractPriorityService(String name, int priority) {
		this.name = name;
		this.priority = priority;
	}

	public final int comparePriority(PrioritizedItem service) {
		// Ascending by priority, so lower values sort first. For example, priority 1 against 5
		// gives -4, placing it earlier. Equal priorities compare as 0 whatever the names.
		return getPriority() - service.getPriority();
	}

	/**
	 * Throws ClassCastException when o is not a PrioritizedItem.
	 */
	public int compareTo(Object o) {
		PrioritizedItem service = (PrioritizedItem) o;
		return this.comparePriority(service);
	}

	public final String getName() {
		return name;
	}

	public final int getPriority() {
		return priority;
	}

}
