package ch.melvevan.slopetrack.data;

import com.google.inject.Singleton;

import java.util.ArrayList;

/**
 * Guice hands out one shared instance per injector, so all listeners register on the same list.
 */
@Singleton
public class DataNotificationManager implements IDataNotificationManager {

	private ArrayList<OnDataChangedListener> listeners = new ArrayList<OnDataChangedListener>();

	/**
	 * adds a DataChangedListener
	 * 
	 * @param listener
	 *            a listener for data changes
	 */
	public void addOnDataChangedListener(OnDataChangedListener listener) {
		// A listener is kept once; adding it again does nothing.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * removes a DataChangedListener
	 * 
	 * @param listener
	 *            a listener for data changes
	 */
	public void removeOnDataChangedListener(OnDataChangedListener listener) {
		listeners.remove(listener);
	}

	/**
	 * tells all listeners that the data has changed
	 */
	public void callOnDataChangedListeners() {
		// Listeners must not add or remove listeners inside onRunDataChanged, or the for-each
		// throws ConcurrentModificationException.
		for (OnDataChangedListener l : listeners) {
			l.onRunDataChanged();
		}
	}

	
}
