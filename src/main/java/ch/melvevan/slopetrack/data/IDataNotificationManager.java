package ch.melvevan.slopetrack.data;

/**
 * The callback carries no details of what changed, so listeners must reload whatever they show.
 */
public interface IDataNotificationManager {

	/**
	 * adds a DataChangedListener
	 * 
	 * @param listener
	 *            a listener for data changes
	 */
	public void addOnDataChangedListener(OnDataChangedListener listener);

	/**
	 * removes a DataChangedListener
	 * 
	 * @param listener
	 *            a listener for data changes
	 */
	public void removeOnDataChangedListener(OnDataChangedListener listener);

	/**
	 * tells all listeners that the data has changed
	 */
	public void callOnDataChangedListeners();

	/**
	 * interface for a listener for data changes
	 */
	public interface OnDataChangedListener {
		/**
		 * tells the listener that the data has changed
		 */
		public void onRunDataChanged();
	}
}
