/*
 * Shows ski resorts with their weather icons in a list, lets the user switch between all resorts
 * and favourites, sort by name, weather or distance, and open a resort's details or ski map.
 * weatherDataDidUpdate runs at creation and on each weather update: it takes the resort list,
 * inserts section header rows (id -10) when sorting by name, and builds a new MyArrayAdapter. For
 * a weather or distance sort it then replays that sort through onOptionsItemSelected. The static
 * resorts list and the static favsStyle and favsInEdit are shared with the adapter and its rows,
 * which read them while building rows and handling button taps. Weather and location listeners are
 * registered in onVisibleAgain and removed in onPause.
 */
package ch.melvevan.slopetrack;

import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.ToggleButton;

import ch.melvevan.slopetrack.data.ISkiResortData;
import ch.melvevan.slopetrack.data.IWeatherData;
import ch.melvevan.slopetrack.data.SlopeTrackData;
import ch.melvevan.slopetrack.data.WeatherData;
import ch.melvevan.slopetrack.util.Formatting;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * Weather updates rebuild the list, a location update only stops further location updates, and
 * item clicks open details.
 */
public class CheckActivity extends BaseActivity
	implements IWeatherData.WeatherDataDidUpdateListener, LocationListener,
	AdapterView.OnItemClickListener
{
	@InjectView(R.id.check_overview_list)
	ListView resortList;
	/**
	 * Replaced by a new instance on each rebuild rather than updated in place; the section data it
	 * carries has to match the list it was built from.
	 */
	private MyArrayAdapter resortListAdapter;
	
	@Inject
	WeatherData wd;
	
	@InjectView(R.id.check_favs_all)
	ToggleButton buttonAll;
	@InjectView(R.id.check_favs_favs)
	ToggleButton buttonFavs;
	/**
	 * Static so the static adapter class and its rows can read it; when true, rows hide two icons
	 * and show a delete image, and their buttons remove the favourite instead of opening details.
	 */
	private static boolean favsInEdit;
	
	@InjectView(R.id.titlebar_textview_2)
	TextView refreshTimeTextView;
	/**
	 * Row filter read by MyArrayAdapter at construction: 0 shows every resort and section header,
	 * 1 shows only favourites and no headers, and the adapter filters 2 the same way as 0.
	 */
	private static int favsStyle;
	/**
	 * Held at 0 while updateFavsButton sets the toggle buttons itself, so their change listeners
	 * don't rebuild the list; 1 otherwise.
	 */
	private int favsStyleUpdate;
	
	/**
	 * Holds the resorts with weather data plus any inserted header rows; addSections,
	 * removeSections and the sorts edit this same list in place, and the adapter keeps a reference
	 * to it.
	 */
	static List<ISkiResortData.Resort> resorts;
	/**
	 * Flips on each alphabetic sort so the list height alternates between one pixel more and one
	 * pixel less.
	 */
	private boolean workaround_toggle_flag;
	
    @Inject
    LocationManager locationManager;
	@Inject
	IPreferencesManager preferencesManager;
	@Inject
	ITransferManager transferManager;
	
	enum SortOrder {
		ABC,
		WEATHER,
		DISTANCE,
	}
	
	/**
	 * Starts as ABC in onCreate; any other value makes weatherDataDidUpdate replay sortItem.
	 */
	private SortOrder sortOrder;
	/**
	 * The menu item of the last chosen sort, applied again when new weather data replaces the list.
	 */
	private MenuItem sortItem;
	/**
	 * True only while weatherDataDidUpdate replays a sort, so the replay is not tracked as a
	 * button tap.
	 */
	private boolean sortingAgain;
	
    @Inject
    SlopeTrackData dm;
    
	/**
	 * A fresh adapter re-evaluates the current favourites and filter for each resort; any header
	 * rows still in resorts are kept, but sectionInfo is null, so section lookup and fast scroll
	 * are off.
	 */
	public void reloadListView() {
		// Reload all from the new fav state
		resortListAdapter = newArrayAdapter(resorts);
		resortListAdapter.sectionInfo = null;
		resortList.setAdapter(resortListAdapter);
		resortList.setFastScrollEnabled(false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		trackingId = "check-übersicht";
		
		setContentView(R.layout.check_overview_list);
		
		StyleManager.customizeStyleForActivity(this, R.string.tab_name_check);
		
		workaround_toggle_flag = false;
		sortOrder = SortOrder.ABC;
		
		LayoutInflater inflater = getLayoutInflater();
		
		// The footer and the header are added before the first setAdapter call in
		// weatherDataDidUpdate; the header shifts list positions by one, which onItemClick undoes
		// with position - 1.
		View footerView = inflater.inflate(R.layout.check_overview_list_footer, null);
		StyleManager.customizeStyleForViewAndSubviews(footerView);

		resortList.addFooterView(footerView);
		
		View headerView = inflater.inflate(R.layout.list_header, null);
	    resortList.addHeaderView(headerView);
	    
		// The shown rows start as all resorts, also for the first adapter built just below.
		favsInEdit = false;
		favsStyle = 0;

		// Create the first adapter from the current weather data
		weatherDataDidUpdate();
		
		// Enables the toggle listeners; the setChecked calls below run before their listeners are
		// attached, so they trigger nothing.
		favsStyleUpdate = 1;
		buttonAll.setChecked(true);
		// The listener runs on both check and uncheck, so the setChecked calls in updateFavsButton
		// would re-enter it without the favsStyleUpdate guard. Tapping "all" resets the filter to
		// 0, leaves edit mode and rebuilds the list.
		buttonAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(favsStyleUpdate == 1) {
					favsStyle = 0;
					favsInEdit = false;
					updateFavsButton();
					
					resortListAdapter = newArrayAdapter(resorts);
					resortListAdapter.sectionInfo = null;
					resortList.setAdapter(resortListAdapter);
					resortList.setFastScrollEnabled(false);
					
					Tracking.trackButtonTap(CheckActivity.this, "Alle anzeigen");
				}
			}
		});
		buttonFavs.setChecked(false);
		// Same as the "all" button but sets the filter to 1; favsInEdit is left as it is.
		buttonFavs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(favsStyleUpdate == 1) {
					favsStyle = 1;
					updateFavsButton();
					
					resortListAdapter = newArrayAdapter(resorts);
					resortListAdapter.sectionInfo = null;
					resortList.setAdapter(resortListAdapter);
					resortList.setFastScrollEnabled(false);

					Tracking.trackButtonTap(CheckActivity.this, "Favoriten anzeigen");
				}
			}
		});

		resortList.setClickable(true);
		resortList.setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Only the favourites view opens details on a row tap. The position is reduced by one for
		// the header view, and getResortFromPosition counts only rows that pass the filter.
		// Example: favourites A and C with B not a favourite; tapping list position 2 gives
		// adapter position 1, which resolves to C.
		if (favsStyle == 1) {
			ISkiResortData.Resort clicked = resortListAdapter.getResortFromPosition(position - 1);
			if (clicked != null) {
				Intent intent = new Intent(this, CheckDetailActivity.class); 
				intent.putExtra("resort_id", clicked.getId());
				transferManager.sendUserTracking(String.format("track://check/details/%d", clicked.getId()));
				startActivity(intent);
			}
		}
	}
	
	private String cMenuLastClassName;
	private int cMenuLastId;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The tapped button and its tag, the boxed resort id set in ResortRow.getView, are kept
		// for onContextItemSelected, because the selected MenuItem carries no reference to the
		// button.
		cMenuLastClassName = v.getClass().getName();
		cMenuLastId = (Integer) v.getTag();
		
		// Adds the two entries only while the menu holds fewer than two items, so repeated calls
		// on the same menu don't duplicate them.
		if(menu.size()<2) {
			menu.add(R.string.menu_add_fav);
			menu.add(R.string.menu_delete);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    // Items are matched by title text because they are added without ids. In the menu_select
	    // branch, a remembered view whose class is exactly CheckButton opens the ski map, and any
	    // other view opens details.
	    if(getString(R.string.menu_add_fav).equals(item.getTitle())){
	    	preferencesManager.setFavorite(cMenuLastId, true);
	    	reloadListView();
	    }
	    else
	    	if(getString(R.string.menu_select).equals(item.getTitle())){
			    if("ch.melvevan.slopetrack.CheckButton".equals(cMenuLastClassName)) {
					Intent intent = new Intent(this, CheckSkimapActivity.class);
		    		intent.putExtra("resort_id", cMenuLastId);
		    		intent.putExtra("reverseAnimation", true);
		    		transferManager.sendUserTracking(String.format("track://check/map/%d", cMenuLastId));
		    		startActivity(intent);
			    } else {
					Intent intent = new Intent(this, CheckDetailActivity.class); 
		    		intent.putExtra("resort_id", cMenuLastId);
		    		transferManager.sendUserTracking(String.format("track://check/details/%d", cMenuLastId));
		    		startActivity(intent);
			    }
	    }
	    else
	    	if(getString(R.string.menu_delete).equals(item.getTitle())){
		    	preferencesManager.setFavorite(cMenuLastId, false);
		    	reloadListView();
	    }
	    else
			return false;
		return true;
	}

	/**
	 * Clears favsStyleUpdate around the setChecked calls so the button listeners ignore these
	 * changes, then sets it back; afterwards exactly one button is checked, matching favsStyle.
	 */
	public void updateFavsButton() {
		favsStyleUpdate = 0;
		if(favsStyle==1) {
			buttonFavs.setChecked(true);
			buttonAll.setChecked(false);
		}
		else {
			buttonFavs.setChecked(false);
			buttonAll.setChecked(true);
		}
		favsStyleUpdate = 1;
	}

	@Override
	public void onVisibleAgain() {
		super.onVisibleAgain();
		// The listener is added before the refresh so that the result reaches
		// weatherDataDidUpdate. Location updates are requested from every provider with a 10000 ms
		// interval and a 1 m distance; onLocationChanged cancels them at the first fix.
		wd.addListener(this);
		wd.refreshWeatherData(false);
		for(String provider : locationManager.getAllProviders()){
			locationManager.requestLocationUpdates(provider, 10000, 1, this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Mirrors onVisibleAgain, so no weather or location callbacks arrive while the activity is
		// paused.
		wd.removeListener(this);
		locationManager.removeUpdates(this);
	}
	
	/**
	 * The adapter reads the static favsStyle while it is built, so this must be called after
	 * favsStyle is set.
	 */
	private MyArrayAdapter newArrayAdapter(List<ISkiResortData.Resort> resorts) {
		return new MyArrayAdapter(this, resorts, transferManager, preferencesManager);
	}
	
	// Resort list is sorted at this time
	private class SectionInformation {
		/**
		 * Index in sectionNames is the section number; sectionToPositionMap gives the position of
		 * each section's header, and positionToSectionMap gives the section of each resort
		 * position.
		 */
		public List<String> sectionNames;
		public HashMap<Integer, Integer> sectionToPositionMap;
		public HashMap<Integer, Integer> positionToSectionMap;
		
		SectionInformation(List<String> sectionNames,
				HashMap<Integer, Integer> sectionToPositionMap,
				HashMap<Integer, Integer> positionToSectionMap) {
			
			this.sectionNames = sectionNames;
			this.sectionToPositionMap = sectionToPositionMap;
			this.positionToSectionMap = positionToSectionMap;
		}
	}

	/**
	 * Inserts header rows (id -10) into the list in place and records the section mappings.
	 * Example without a location: [Andermatt, Arosa, Braunwald] becomes [A, Andermatt, Arosa, B,
	 * Braunwald], section 0 starts at 0 and section 1 at 3, and positions 1 and 2 map to section 0
	 * while position 4 maps to section 1.
	 */
	private SectionInformation addSections(List<ISkiResortData.Resort> resorts) {
		List<String> sectionNames = new ArrayList<String>();
		HashMap<Integer, Integer> sectionToPositionMap = new HashMap<Integer, Integer>();
		HashMap<Integer, Integer> positionToSectionMap = new HashMap<Integer, Integer>();
		
		int currentSection = -1;
		String currentSectionName = "";
		int index = 0;
		
		// Prefers a GPS fix and falls back to the network provider; with neither, no
		// current-location section is added.
		Location lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (lastLocation == null) {
			lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		
		if (lastLocation != null) {
			ISkiResortData.Resort closestResort = dm.getClosestResort(lastLocation.getLatitude(), lastLocation.getLongitude(), 10);
			
			// A closest resort with id 0 counts as none found, and then the list gets only letter
			// sections.
			if (closestResort.getId() != 0) {
				currentSection++;
				// Section name
				sectionNames.add("x");
				// Section 0 begins with the current-location header at position 0, followed by a
				// copy of the closest resort at position 1; both map to section 0, and index 2
				// makes the letter loop start after them.
				sectionToPositionMap.put(new Integer(currentSection), new Integer(index));
				ISkiResortData.Resort sectionResort = new ISkiResortData.Resort(-10, getString(R.string.check_overview_current_location), 0.0, 0.0, "", false, 0);
				resorts.add(0, sectionResort);
				// Closest resort
				sectionResort = wd.getResortWithWeatherData(closestResort.getId());
				resorts.add(1, sectionResort);
				positionToSectionMap.put(new Integer(0), new Integer(currentSection));
				positionToSectionMap.put(new Integer(1), new Integer(currentSection));
				index = 2;
			}
		}
		
		// Each inserted header is skipped by the extra i++ and index++, which keeps index equal to
		// i; substring(0, 1) needs each name to have at least one character.
		for (int i = index; i < resorts.size(); i++) {
			ISkiResortData.Resort resort = resorts.get(i);
			
			String resortSectionName = resort.getName().substring(0, 1);
			if (!resortSectionName.equals(currentSectionName)) {
				// We have a new section
				currentSection++;
				currentSectionName = resortSectionName;
				sectionNames.add(currentSectionName);
				sectionToPositionMap.put(new Integer(currentSection), new Integer(index));
				ISkiResortData.Resort sectionResort = new ISkiResortData.Resort(-10, currentSectionName, 0.0, 0.0, "", false, 0);
				resorts.add(i, sectionResort);
				i++;
				index++;
			}
			
			positionToSectionMap.put(new Integer(index), new Integer(currentSection));
			
			index++;
		}
		
		return new SectionInformation(sectionNames,
				sectionToPositionMap, positionToSectionMap);
	}
	
	/**
	 * Removes each row with id -10 so sorting and re-sectioning work on resorts alone; i--
	 * compensates for the shift after removal.
	 */
	private void removeSections(List<ISkiResortData.Resort> resorts) {
		for (int i = 0; i < resorts.size(); i++) {
			ISkiResortData.Resort resort = resorts.get(i);
			if (resort.getId() == -10) {
				// The current-location header is followed by its copy of the closest resort.
				if (resort.getName().equals(getString(R.string.check_overview_current_location))) {
					resorts.remove(i + 1);
				}
				resorts.remove(i);
				i--;
			}
		}
	}
	
	/**
	 * The first visible position and its pixel offset are saved before the adapter is replaced.
	 * Example: row 12 scrolled 30 px above the top gives top -30, and setSelectionFromTop(12, -30)
	 * restores that view.
	 */
	@Override
	public void weatherDataDidUpdate() {
		// Remember top of list
		int index = resortList.getFirstVisiblePosition();
	    View v = resortList.getChildAt(0);
	    int top = (v == null) ? 0 : v.getTop();
		
		// Replaces the list with the weather data's current list, so earlier sorting and headers
		// are dropped; headers are added only when sorting by name, as the alphabetic menu branch
		// does.
		resorts = wd.getResortsWithWeatherData();
		SectionInformation sectionInfo = null;
		if (sortOrder == SortOrder.ABC) {
			// Add sections
			sectionInfo = addSections(resorts);
		}
		resortListAdapter = newArrayAdapter(resorts);
		if (sectionInfo != null) {
			resortListAdapter.sectionInfo = sectionInfo;
		}
		resortList.setAdapter(resortListAdapter);
		// sortItem is assigned only by the weather and distance branches, which are also the only
		// ones that set a non-ABC order, so the replayed item matches sortOrder.
		if (sortOrder != SortOrder.ABC) {
			// The chosen sort is applied to the new data again; that is no tap to track.
			sortingAgain = true;
			onOptionsItemSelected(sortItem);
			sortingAgain = false;
		}
		
		// A refresh time above 0 shows the elapsed time; for example, 300000 ms between the
		// refresh and now is passed to formatTimeIntervalLong.
		if (wd.getWeatherDataRefreshTime() > 0) {
			Date now = new Date();
			long refreshedInterval = now.getTime() - wd.getWeatherDataRefreshTime();
			refreshTimeTextView.setText(getString(R.string.check_overview_last_refresh) + " " + Formatting.formatTimeIntervalLong(refreshedInterval, this));
		} else {
			refreshTimeTextView.setText("");
		}
		
		// Restore top of list to what it was before the update
		resortList.setSelectionFromTop(index, top);
	}
	
	/**************************************************
	 * MENU
	 **************************************************/

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.check_overview_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		// Each sort branch removes header rows first, so headers are never sorted among the
		// resorts.
		switch (item.getItemId()) {
		case R.id.check_refresh:
			wd.refreshWeatherData(true);
			Tracking.trackButtonTap(this, "Daten aktualisieren");
			break;
		case R.id.check_sort_alphabetically: {
			sortOrder = SortOrder.ABC;
			removeSections(resorts);
			Collections.sort(resorts, new Comparator<ISkiResortData.Resort>() {
				public int compare(ISkiResortData.Resort lhs,
						ISkiResortData.Resort rhs) {
					return lhs.getName().compareTo(rhs.getName());
				}
			});
			// Add sections
			SectionInformation sectionInfo = addSections(resorts);
			resortListAdapter = newArrayAdapter(resorts);
			resortListAdapter.sectionInfo = sectionInfo;
			resortList.setAdapter(resortListAdapter);
			// Fast scroll is enabled only here, where the adapter has sectionInfo for its
			// SectionIndexer methods.
			resortList.setFastScrollEnabled(true);
			
			// Workaround: toggle the list height by one pixel to force a relayout
			int _x = workaround_toggle_flag ? -1 : 1;
			resortList.getLayoutParams().height = resortList.getHeight() + _x;
	        workaround_toggle_flag = workaround_toggle_flag ? false : true;
	        resortList.requestLayout();
			
			Tracking.trackButtonTap(this, "Sortierung: ABC");
		} break;
		case R.id.check_sort_by_weather: {
			sortOrder = SortOrder.WEATHER;
			// Remembered so weatherDataDidUpdate can replay this sort on new data.
			sortItem = item;
			removeSections(resorts);
			Collections.sort(resorts, new Comparator<ISkiResortData.Resort>() {
				public int compare(ISkiResortData.Resort lhs,
						ISkiResortData.Resort rhs) {
					// Ascending weatherSortNumber: for example, 2 against 5 gives -3, which puts
					// the first resort earlier.
					return lhs.weather.weatherSortNumber - rhs.weather.weatherSortNumber;
				}
			});
			resortListAdapter = newArrayAdapter(resorts);
			resortListAdapter.sectionInfo = null;
			resortList.setAdapter(resortListAdapter);
			resortList.setFastScrollEnabled(false);
			
			if (!sortingAgain) Tracking.trackButtonTap(this, "Sortierung: Wetter");
		} break;
		case R.id.check_sort_by_distance: {
			sortOrder = SortOrder.DISTANCE;
			sortItem = item;
			// Without any last known location, the list keeps its order once the headers are gone,
			// and no distances are set.
			Location lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (lastLocation == null) {
				lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			
			removeSections(resorts);
			
			if (lastLocation != null) {
				// Location.distanceTo gives metres; each distance is stored on its resort before
				// sorting, so the nearest resort comes first.
				for (ISkiResortData.Resort resort: resorts) {
					Location resortLocation = resort.getLocation();
					resort.setDistanceToLastLocation(lastLocation.distanceTo(resortLocation));
				}
				
				Collections.sort(resorts, new Comparator<ISkiResortData.Resort>() {
					public int compare(ISkiResortData.Resort lhs,
							ISkiResortData.Resort rhs) {
						return (new Float(lhs.getDistanceToLastLocation())).compareTo(new Float(rhs.getDistanceToLastLocation()));
					}
				});
				resortListAdapter.notifyDataSetChanged();
			}
			
			resortListAdapter = newArrayAdapter(resorts);
			resortListAdapter.sectionInfo = null;
			resortList.setAdapter(resortListAdapter);
			resortList.setFastScrollEnabled(false);
			if (!sortingAgain) Tracking.trackButtonTap(this, "Sortierung: Distanz");
		} break;
		default:
			// Don't forget super's default action for home button and menu button!
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Stops all updates at the first fix; the fix is not stored, and sorting and sections read
		// getLastKnownLocation instead.
		locationManager.removeUpdates(this);
	}

	/**
	 * Provider changes need no handling, since only the last known location is consulted.
	 */
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	/**************************************************
	 * ARRAYADAPTER
	 **************************************************/

	private static class MyArrayAdapter extends BaseAdapter
			implements SectionIndexer {
		/**
		 * One Row per shown entry, built once in the constructor from the favsStyle at that
		 * moment; getCount, getView and the view types all read this list, so a filter change
		 * needs a new adapter.
		 */
		final List<Row> rows;
		/**
		 * Set by the activity after construction; while it is null, getPositionForSection returns
		 * 0, getSectionForPosition returns 0 and getSections returns null.
		 */
		private SectionInformation sectionInfo;
		private final ITransferManager transferManager;
		private final IPreferencesManager preferencesManager;
		/**
		 * The unfiltered list including headers, kept so getResortFromPosition can repeat the
		 * filter.
		 */
		final List<ISkiResortData.Resort> resortData;
		
		public MyArrayAdapter(BaseActivity activity,
				List<ISkiResortData.Resort> data,
				ITransferManager tm,
				IPreferencesManager pm) {
			
			transferManager = tm;
			preferencesManager = pm;
			
			resortData = data;
			rows = new ArrayList<Row>();
			
			// Headers appear only outside favourites mode; resorts appear under filter 0 or 2, or
			// when they are favourites. Example: with filter 1 and data [A header, Arosa as
			// favourite, Braunwald], one row is built.
			for (ISkiResortData.Resort resort: data) {
				if (resort.getId() == -10) {
					if(favsStyle!=1)
						rows.add(new SectionRow(LayoutInflater.from(activity), resort));
				}
				else {
					if(favsStyle==0 || favsStyle==2 || preferencesManager.isFavorite(resort.getId()))
						rows.add(new ResortRow(activity, LayoutInflater.from(activity), resort, this.transferManager, this.preferencesManager, favsStyle, this));
				}
			}
		}
		
		/**
		 * Repeats the constructor's filter, so cnt equals the row index; a header position or a
		 * position past the end matches no resort and gives null.
		 */
		public ISkiResortData.Resort getResortFromPosition(int position) {
			int cnt = 0;
			for (ISkiResortData.Resort resort: resortData) {
				if (resort.getId() == -10) {
					if(favsStyle!=1) cnt++;
				}
				else {
					if(favsStyle==0 || favsStyle==2 || preferencesManager.isFavorite(resort.getId()))
					{
						if (cnt == position) {
							return resort;
						}
						cnt++;
					}
				}
			}
			return null;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types let the ListView recycle a view only into a row of the same kind,
			// which is needed because each Row casts the recycled view's tag to its own holder.
			return RowType.values().length;
		}

		@Override
		public int getItemViewType(int position) {
			return rows.get(position).getViewType();
		}
		
		@Override
		public int getCount() { return rows.size(); }
		
		/**
		 * Returns the position, not the resort; callers resolve resorts with
		 * getResortFromPosition.
		 */
		@Override
		public Object getItem(int position) { return position; }
		
		@Override
		public long getItemId(int position) { return position; }
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return rows.get(position).getView(convertView);
		}

		@Override
		public int getPositionForSection(int section) {
			return (sectionInfo != null) ? sectionInfo.sectionToPositionMap.get(new Integer(section)) : 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			int section = 0;
			if (sectionInfo != null) {
				// Positions without an entry, such as the header rows themselves, fall back to
				// section 0.
				Integer result = sectionInfo.positionToSectionMap.get(new Integer(position));
				if (result != null) {
					section = result;
				}
			}
			return section;
		}

		@Override
		public Object[] getSections() {
			// Names in section order, as the array the fast-scroll overlay shows.
			return (sectionInfo != null) ? sectionInfo.sectionNames.toArray() : null;
		}
		
		/**
		 * Each entry draws itself into a recycled or new view and reports its RowType ordinal.
		 */
		public interface Row {
			View getView(View convertView);
			int getViewType();
		};
		
		public class ResortRow implements Row {
			private final BaseActivity activity;
			private final ISkiResortData.Resort resort;
			private final LayoutInflater inflater;
			private final ITransferManager transferManager;
			private final IPreferencesManager preferencesManager;
			/**
			 * Copy of favsStyle taken when the row was built.
			 */
			private final int aFavStyle;
			private final MyArrayAdapter listAdapter;

			public ResortRow(BaseActivity a, LayoutInflater inflater, ISkiResortData.Resort resort,
					ITransferManager transferManager,
					IPreferencesManager preferencesManager, int aFavStyle,
					MyArrayAdapter listAdapter
			) {
				this.activity = a;
				this.resort = resort;
				this.inflater = inflater;
				this.transferManager = transferManager;
				this.preferencesManager = preferencesManager;
				this.aFavStyle = aFavStyle;
				this.listAdapter = listAdapter;
			}
		
			@Override
			public View getView(View convertView) {
				View view;
				ViewHolder holder;
				
				// Subviews are looked up once and cached in the tag. The background icons are
				// linked into the buttons' iv0 and iv1 fields here, so a recycled view keeps those
				// links.
				if (convertView == null) {
					view = inflater.inflate(R.layout.check_overview_list_item, null);
					ImageView iv0,iv1,iv2,iv3,ibv0,ibv1,ibv2,ibv3;
					CheckButton b0;
					CheckButtonR b1;
					
					iv0 = (ImageView) view.findViewById(R.id.icon_0);
					iv1 = (ImageView) view.findViewById(R.id.icon_1);
					iv2 = (ImageView) view.findViewById(R.id.icon_2);
					iv3 = (ImageView) view.findViewById(R.id.icon_3);
					
					b0 = (CheckButton) view.findViewById(R.id.check_list_item_button_left);
					b1 = (CheckButtonR) view.findViewById(R.id.check_list_item_button_right);
					
					TextView lbl = (TextView) view.findViewById(R.id.list_item_label);
					holder = new ViewHolder(iv0, iv1, iv2, iv3, b0, b1, lbl);
					view.setTag(holder);

					ibv0 = (ImageView) view.findViewById(R.id.icon_background_0);
					ibv1 = (ImageView) view.findViewById(R.id.icon_background_1);
					b0.iv0 = ibv0;
					b0.iv1 = ibv1;
					
					ibv2 = (ImageView) view.findViewById(R.id.icon_background_2);
					ibv3 = (ImageView) view.findViewById(R.id.icon_background_3);
					b1.iv0 = ibv2;
					b1.iv1 = ibv3;
					
					StyleManager.customizeStyleForViewAndSubviews(view);
				} else {
					holder = (ViewHolder) convertView.getTag();
					view = convertView;
				}
				
				holder.label.setText(resort.getName());
				IWeatherData.ResortWeather weather = resort.weather;
				// Icons are set only when weather data is present; otherwise a recycled view shows
				// what it had before.
				if (weather != null) {
					holder.iv0.setImageDrawable(activity.getResources().getDrawable(weather.openFacilitiesIcon()));
					holder.iv1.setImageDrawable(activity.getResources().getDrawable(weather.openRunsIconName()));
					holder.iv2.setImageDrawable(activity.getResources().getDrawable(weather.snowConditionIcon(activity)));
					holder.iv3.setImageDrawable(activity.getResources().getDrawable(weather.weatherConditionTodayIcon(activity)));
				}
				
				if(aFavStyle==2)
				{
					if (preferencesManager.isFavorite(resort.getId()))
					{
					}
					
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(40, 40);
					layoutParams.weight = 40;
					layoutParams.height = 40;
				}
				// In edit mode, the snow and weather icons are hidden and the right triangle shows
				// the delete image.
				if(favsInEdit)
				{
					holder.iv2.setVisibility(View.INVISIBLE);
					holder.iv3.setVisibility(View.INVISIBLE);
					ImageView lb = (ImageView) view.findViewById(R.id.right_triangle);
					lb.setImageResource(R.drawable.cell_delete);
				}
				
				// The resort id is stored as the tag so click listeners and onCreateContextMenu
				// read it from the button; listeners are attached again on each bind, so a
				// recycled button acts on its current resort.
				holder.leftButton.setTag(new Integer(resort.getId()));
				holder.leftButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// In edit mode the tap removes the favourite and rebuilds the list through
						// the activity; otherwise it opens the resort's details with tracking. The
						// right button does the same.
						if (favsInEdit) {
							int resortId = (Integer)v.getTag();
							preferencesManager.setFavorite(resortId, false);
							CheckActivity myAct = (CheckActivity)activity;
							myAct.reloadListView();
						} else {
							Intent intent = new Intent(activity, CheckDetailActivity.class);
							intent.putExtra("resort_id", (Integer)v.getTag());
							Tracking.prepareIntent(intent, activity);
							Tracking.trackConversion(activity, "wetter-skigebiet", "click");
							transferManager.sendUserTracking(String.format("track://check/details/%d", (Integer)v.getTag()));
							activity.startActivity(intent);
						}
					}
				});
				
				holder.rightButton.setTag(new Integer(resort.getId()));
				holder.rightButton.setOnClickListener(new View.OnClickListener() {
		                 @Override
		                 public void onClick(View v) {
		                	 if (favsInEdit) {
									int resortId = (Integer)v.getTag();
									preferencesManager.setFavorite(resortId, false);
									CheckActivity myAct = (CheckActivity)activity;
									myAct.reloadListView();
		                	 } else {
								Intent intent = new Intent(activity, CheckDetailActivity.class);
								intent.putExtra("resort_id", (Integer)v.getTag());
								Tracking.prepareIntent(intent, activity);
								Tracking.trackConversion(activity, "wetter-skigebiet", "click");
								transferManager.sendUserTracking(String.format("track://check/details/%d", (Integer)v.getTag()));
								activity.startActivity(intent);
							}
		                 }
                });
				
				// Long presses on either button then reach the activity's onCreateContextMenu with
				// that button as the view.
				activity.registerForContextMenu(holder.leftButton);
				activity.registerForContextMenu(holder.rightButton);
				
				return view;
			}
			
			@Override
			public int getViewType() { return RowType.RESORT_ROW.ordinal(); }
			
			private class ViewHolder {
				final ImageView iv0,iv1,iv2,iv3;
				final CheckButton leftButton;
				final CheckButtonR rightButton;
				final TextView label;
				
				private ViewHolder(ImageView iv0, ImageView iv1, ImageView iv2, ImageView iv3, CheckButton leftButton,
						CheckButtonR rightButton, TextView label) {
					this.iv0 = iv0;
					this.iv1 = iv1;
					this.iv2 = iv2;
					this.iv3 = iv3;
					this.leftButton = leftButton;
					this.rightButton = rightButton;
					this.label = label;
				}
			}
		}
		
		/**
		 * Draws a header row whose label is the header resort's name: a first letter or the
		 * current-location text.
		 */
		public class SectionRow implements Row {
			private final LayoutInflater inflater;
			private final ISkiResortData.Resort resort;

			public SectionRow(LayoutInflater inflater, ISkiResortData.Resort resort) {
				this.inflater = inflater;
				this.resort = resort;
			}
		
			@Override
			public View getView(View convertView) {
				View view;
				ViewHolder holder;
				
				// Same holder reuse as ResortRow, with only the label to update.
				if (convertView == null) {
					view = inflater.inflate(R.layout.tracks_header_list_item, null);
					holder = new ViewHolder((TextView)view.findViewById(R.id.list_item_label));
					view.setTag(holder);
				} else {
					view = convertView;
					holder = (ViewHolder)convertView.getTag();
				}
				holder.textView.setText(resort.getName());
				
				return view;
			}
			
			@Override
			public int getViewType() { return RowType.SECTION_ROW.ordinal(); }

			private class ViewHolder {
				TextView textView;
				
				private ViewHolder(TextView textView) {
					this.textView = textView;
				}
			}
		}
		
		/**
		 * The ordinals serve as view types, and getViewTypeCount returns the number of values, so
		 * every ordinal stays below the count.
		 */
		public enum RowType {
			SECTION_ROW,
			RESORT_ROW,
		}
	}
}
