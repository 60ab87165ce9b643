/*
 * Lets the user pick one string from a list on its own screen and reports the chosen position back
 * through a callback. show stores the listener in a static map under a new request id, joins the
 * items with "~" into an intent extra and starts the activity. onCreate splits the items back,
 * marks the preselected row and scrolls the list. onItemClick removes the listener for the id,
 * calls it and finishes; onDestroy removes it when the screen finishes without a pick. The counter
 * and the map are static, so all instances share them.
 */
package ch.melvevan.slopetrack;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChooseFromListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * It is incremented before use, so ids start at 1 and the default 0 from getIntExtra matches
	 * no listener.
	 */
	private static int uniqueRequestId = 0;
	private static Map<Integer, OnResultListener> resultHandlers = new HashMap<Integer, OnResultListener>();
	
	public interface OnResultListener {
		public void onResult(int position);
	}

	private static class MyArrayAdapter extends ArrayAdapter<String> {
		
		/**
		 * Maps item text to a drawable id; rows whose text has no entry get no icon.
		 */
		private AbstractMap<String, Integer> mapItemsToIcons;
		private int selection;
		
		public MyArrayAdapter(AbstractMap<String, Integer> mapItemsToIcons, int selection, Context context, int resource, int textViewResourceId, ArrayList<String> data) {
			super(context, resource, textViewResourceId, data);
			this.mapItemsToIcons = mapItemsToIcons;
			this.selection = selection;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The base view may be recycled from another row, so both the icon and the check
			// background are set or cleared on every call.
			View resultView = super.getView(position, convertView, parent);
			
			TextView textView = (TextView) resultView.findViewById(R.id.list_item_label);
			if(textView != null) {
				// Icons are looked up by the row's displayed text, so only rows showing the man or
				// woman label strings get one.
				Integer iconId = mapItemsToIcons.get(textView.getText());
				if(iconId != null) {
					textView.setCompoundDrawablesWithIntrinsicBounds(iconId.intValue(), 0, 0, 0);
				} else {
					textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
			}
			View checkView = resultView.findViewById(R.id.list_item_checkbox);
			if(checkView != null) {
				if(position == selection) {
					checkView.setBackgroundResource(R.drawable.listitem_check_on);
				} else {
					checkView.setBackgroundResource(0);
				}
			}

			StyleManager.customizeStyleForViewAndSubviews(resultView);
			return resultView;
		}
	}
		
	private MyArrayAdapter listAdapter;
	
	/***
	 * 
	 * @param activity the activity that starts this activity
	 * @param listData items to show, passed on joined as "Item1~Item2~Item3~..."
	 * @param selection marks this item (starting with 0)
	 * @param listScrollToPosition scroll the list so that the given item appears near the center (starting with 0)
	 */
	public static void show(BaseActivity activity, String[] listData, int selection, int title, int listScrollToPosition, OnResultListener onResultListener, String trackingId) {
		uniqueRequestId++;
		resultHandlers.put(uniqueRequestId, onResultListener);
		
		Intent intent = new Intent(activity, ChooseFromListActivity.class);

		StringBuilder data = new StringBuilder();
		// Items are joined with "~", so {"A", "B", "C"} becomes "A~B~C"; items must not contain
		// "~", or they split into extra rows.
		for(int i = 0; i < listData.length; i++)
			data.append(i == 0 ? "" : "~").append(listData[i]);
		
		intent.putExtra("list_data", data.toString());
		intent.putExtra("list_selection", selection);
		intent.putExtra("title", title);
		intent.putExtra("requestId", uniqueRequestId);
		intent.putExtra("list_scroll_to_position", listScrollToPosition); 	
		intent.putExtra("trackingId", trackingId);
		Tracking.prepareIntent(intent, activity);

		activity.startActivity(intent);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		
		trackingId = extras.getString("trackingId");
		setContentView(R.layout.choose_from_list);
		StyleManager.customizeStyleForActivity(this, extras.getInt("title"));
		
		ArrayList<String> data = new ArrayList<String>();
		String dataStr = extras.getString("list_data");
		if(dataStr != null) {
			// split drops trailing empty strings, so "A~B~" gives two items, while an empty string
			// gives one empty item.
			for(String s: dataStr.split("~"))
				data.add(s);
		}

		HashMap<String, Integer> mapItemsToIcons = new HashMap<String, Integer>();
		mapItemsToIcons.put(getString(R.string.value_man), R.drawable.icon_man);
		mapItemsToIcons.put(getString(R.string.value_woman), R.drawable.icon_woman);
		
		listAdapter = new MyArrayAdapter(mapItemsToIcons, extras.getInt("list_selection"), this, R.layout.choose_list_item, R.id.list_item_label, data);
		
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);
		// The offset places the target row near the middle; a window 800 px high at density 1.5
		// gives 400 - 82 = 318 px from the top.
		int windowHeight = getWindowManager().getDefaultDisplay().getHeight();
		int adjustment = (int) (55*getResources().getDisplayMetrics().density);
		listView.setSelectionFromTop(extras.getInt("list_scroll_to_position"), windowHeight/2-adjustment);
	}
	

	@Override
	protected void onDestroy() {
		// Left without a pick: the listener is not kept either.
		if (isFinishing()) {
			// After a pick the listener is already gone and this removal does nothing.
			resultHandlers.remove(getIntent().getIntExtra("requestId", 0));
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		int requestId = getIntent().getIntExtra("requestId", 0);
		if(requestId > 0) {
			// The listener is removed before it is called, so a second tap before the screen
			// closes cannot call it again.
			OnResultListener onResultListener = resultHandlers.remove(requestId);
			if(onResultListener != null) {
				onResultListener.onResult(pos);
			}
		}
		finish();
	}

}
