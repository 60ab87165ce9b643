/*
 * Shows recorded runs as a drill-down list: an overview of recent periods and seasons, then the
 * months of a season, the days of a month and the runs of one day, or, in resort mode, an
 * alphabetical list of resorts. The position in that hierarchy is held in resortId, season,
 * yearMonth and day, read from intent extras or saved state, where the first level still at
 * INVALID_VALUE decides what updateList builds. updateList fills the adapter and, through addItem,
 * registers selectable rows as groups in the statistics extension. List clicks, the context menu
 * and statistics group selections all go through getItemSelectIntent, which opens another
 * TracksActivity one level deeper or, for a single run, TrackActivityGroup with its map. The
 * data-change listener is added in onVisibleAgain and removed in onPause.
 */
package ch.melvevan.slopetrack;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import ch.melvevan.slopetrack.StatisticsActivityExtension.OnStatisticsGroupSelectedListener;
import ch.melvevan.slopetrack.activitygroup.TrackActivityGroup;
import ch.melvevan.slopetrack.activitygroup.TracksActivityGroup;
import ch.melvevan.slopetrack.data.AggregatedRunData.GroupType;
import ch.melvevan.slopetrack.data.IDataNotificationManager;
import ch.melvevan.slopetrack.data.IDataNotificationManager.OnDataChangedListener;
import ch.melvevan.slopetrack.data.ISkiResortData;
import ch.melvevan.slopetrack.data.ISkiResortData.Resort;
import ch.melvevan.slopetrack.data.ISlopeTrackData;
import ch.melvevan.slopetrack.data.ISlopeTrackData.Run;

import com.google.inject.Inject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import roboguice.inject.InjectView;

public class TracksActivity extends BaseActivity implements
		OnDataChangedListener,
		OnStatisticsGroupSelectedListener
{
	/**
	 * Renders ListItems with one of three layouts chosen by the item type; recycling is keyed by
	 * the type ordinal, so a convertView handed back always came from the layout of the same type.
	 */
	protected class MyArrayAdapter extends ArrayAdapter<ListItem>
	{
		public MyArrayAdapter()
		{
			super(TracksActivity.this, R.layout.tracks_normal_list_item, R.id.list_item_label);
		}

		/**
		 * Must equal the number of distinct values getItemViewType can return, or ListView may
		 * hand a recycled row of the wrong layout.
		 */
		@Override
		public int getViewTypeCount()
		{
			return ListItem.Type.values().length;
		}

		@Override
		public int getItemViewType(int position)
		{
			return getItem(position).type.ordinal();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ListItem item = getItem(position);
			View resultView = null;
			// A recycled view can be reused as is because getItemViewType keeps a separate recycle
			// pool per type.
			if (convertView != null)
			{
				resultView = convertView;
			}
			else
			{
				int resId = 0;
				switch (item.type)
				{
				case NORMAL:
					resId = R.layout.tracks_normal_list_item;
					break;
				case SAMPLE:
					resId = R.layout.tracks_sample_list_item;
					break;
				case HEADER:
					resId = R.layout.tracks_header_list_item;
					break;
				}
				// attachToRoot is false because ListView attaches the returned row itself.
				resultView = layoutInflater.inflate(resId, parent, false);
			}

			TextView labelView = (TextView) resultView.findViewById(R.id.list_item_label);
			// A row layout may lack the secondary label, so it is only filled when found.
			TextView labelView1 = (TextView) resultView.findViewById(R.id.list_item_label1);
			labelView.setText(item.name);
			if (labelView1 != null)
				labelView1.setText(item.additionalText);

			// The style is applied on every bind, whether the view was recycled or newly inflated.
			StyleManager.customizeStyleForViewAndSubviews(resultView);
			return resultView;
		}

	}

	/**
	 * Immutable list row. The meaning of id depends on the level: resort id, season start year,
	 * yearMonth, day of month, one of the RECENTLY_ markers or a run start time. A time of 0 marks
	 * a header.
	 */
	protected static class ListItem
	{
		enum Type { HEADER, NORMAL, SAMPLE };

		public final String name;
		public final String additionalText;
		public final Type type;
		public final long id;
		public final long time;

		public ListItem(String name, String additionalText, Type type, long id, long time)
		{
			this.name = name;
			// A null secondary text becomes "", so the secondary label is never set to null.
			this.additionalText = additionalText == null ? "" : additionalText;
			this.type = type;
			this.id = id;
			this.time = time;
		}
	};

	/**
	 * ANY_VALUE means the level places no restriction, such as all resorts or all seasons;
	 * INVALID_VALUE means the level has not been chosen yet and is the one to list.
	 */
	private static final int ANY_VALUE = -2;
	private static final int INVALID_VALUE = -1;

	/**
	 * Row ids for the recent entries. Months use RECENTLY_MONTH + diffMonths, so 2000001 to
	 * 2000003; getItemSelectIntent tests id >= RECENTLY_MONTH, which works because season ids on
	 * the same level are plain years, far smaller.
	 */
	private static final int RECENTLY_TODAY = 2000000;
	private static final int RECENTLY_MONTH = 2000001;

	@InjectView(R.id.tracks_list)
	ListView listView;

	@InjectView(R.id.titlebar_textview)
	TextView titleBar;

	@InjectView(R.id.tracks_map_show_map)
	Button buttonMap;

	@Inject
	ISlopeTrackData data;

	@Inject
	LayoutInflater layoutInflater;

	@Inject
	IDataNotificationManager dataNotificationManager;
	
	@Inject
	ITransferManager transferManager;

	private MyArrayAdapter listAdapter;
	private StatisticsActivityExtension statistics;
	private boolean isFilteringByResort;
	private int resortId;
	private int season;
	private int yearMonth;
	private int day;
	/**
	 * Reference time for the last rebuild; the recent section measures run age against it, not
	 * against the clock at each row.
	 */
	private long lastUpdateTime;

	// A season starts in June and is named after the year it begins in
	private static int getSeason(Calendar cal)
	{
		// Example: a run in March 2024 has MONTH 2, which is below JUNE (5), so it belongs to
		// season 2023; one in July 2024 belongs to season 2024.
		int year = cal.get(Calendar.YEAR);
		if (cal.get(Calendar.MONTH) < Calendar.JUNE)
			year--;
		return year;
	}

	/**
	 * Month is zero-based, so January 2024 gives 202400 and December 2024 gives 202411; callers
	 * split it with / 100 and % 100 and pass both straight to Calendar.set.
	 */
	private static int getYearMonth(Calendar cal)
	{
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		return year * 100 + month;
	}

	private static String formatSeason(int season)
	{
		// Example: 2023 becomes "2023 / 2024".
		return String.format("%d / %d", season, season + 1);
	}

	/**
	 * Adds one row and, for selectable rows, one matching statistics group. A time of 0 makes a
	 * header that is never a group; otherwise Run.isSampleTime chooses the sample or normal style,
	 * and GroupType.IGNORE keeps the row out of the statistics.
	 */
	private void addItem(String name, String addText, long time, long id, GroupType type)
	{
		ListItem.Type itemType = ListItem.Type.HEADER;
		if (time > 0)
		{
			if (Run.isSampleTime(time))
				itemType = ListItem.Type.SAMPLE;
			else
				itemType = ListItem.Type.NORMAL;

			if (type != GroupType.IGNORE)
			{
				// Groups normally inherit the current resort filter; a RESORT row uses its own id
				// instead.
				int groupResortId = resortId;
				String label = name;
				if (type == GroupType.DAY)
				{
					label += " " + addText;
				}
				else if (type == GroupType.RESORT)
				{
					groupResortId = (int) id;
				}
				else if (type == GroupType.RUN) {
				    // Run labels are cut after the first dot, so a label like "3. Name" becomes
				    // "3."; nothing is cut if the dot is missing or is the last character.
				    int pointIndex = name.indexOf(".");
				    if (pointIndex >=0 && pointIndex + 1 < name.length())
				    	label = name.substring(0, pointIndex + 1);                    
				}

				statistics.addGroup(label, id, groupResortId, time, type);
			}
		}

		listAdapter.add(new ListItem(name, addText, itemType, id, time));
	}

	/**
	 * Clears the adapter and the statistics together so their rows and groups stay in step, then
	 * builds the level picked by the first INVALID_VALUE among season, yearMonth and day, or the
	 * resort list.
	 */
	private void updateList()
	{
		listAdapter.clear();
		statistics.clearData();
		lastUpdateTime = System.currentTimeMillis();
		if (isFilteringByResort && resortId == ANY_VALUE)
		{
			// Resorts with runs after LAST_SAMPLE_TIME form one set; in the loop below each resort
			// gets a made-up time one above or one below LAST_SAMPLE_TIME, so addItem's
			// isSampleTime check picks the row style.
			List<Resort> normalResorts = data.getVisitedResorts(
					ISlopeTrackData.Run.LAST_SAMPLE_TIME,
					Long.MAX_VALUE - 1);
			Set<Integer> normalResortIds = new TreeSet<Integer>();
			for (Resort resort : normalResorts)
				normalResortIds.add(resort.getId());

			TreeSet<Integer> firstLetters = new TreeSet<Integer>();
			List<Resort> resorts = data.getVisitedResorts(0, Long.MAX_VALUE - 1);
			for (Resort resort : resorts)
			{
				String name = resort.getName();
				// A letter header is added the first time an initial code point appears, so
				// resorts share one header only when they come consecutively in the returned
				// order; empty names get no header.
				if (name.length() > 0 && firstLetters.add(name.codePointAt(0)))
				{
					// Building the string from the code point keeps initials outside the Basic
					// Multilingual Plane intact.
					addItem(new String(new int[] { name.codePointAt(0) }, 0, 1), "", 0, 0, GroupType.IGNORE);
				}
				if (normalResortIds.contains(resort.getId()))
					addItem(name, "", ISlopeTrackData.Run.LAST_SAMPLE_TIME + 1, resort.getId(), GroupType.RESORT);
				else
					addItem(name, "", ISlopeTrackData.Run.LAST_SAMPLE_TIME - 1, resort.getId(), GroupType.RESORT);
			}
		}
		else
		{
			if (season == INVALID_VALUE)
			{
				long[] runTimes = data.getRunStartTimes(resortId);
				Calendar now = Calendar.getInstance();
				Calendar cal = Calendar.getInstance();
				now.setTimeInMillis(lastUpdateTime);

				boolean isRecentlyHeaderAdded = false;
				boolean isTodayAdded = false;
				// Indexed by diffMonths, which the checks below restrict to 0, 1 or 2.
				boolean[] isMonthAdded = new boolean[3];
				isMonthAdded[0] = isMonthAdded[1] = isMonthAdded[2] = false;
				int nowMonth = now.get(Calendar.MONTH);
				for (long time : runTimes)
				{
					// The 60-day cut and the month difference must both pass. Example: on 15 March
					// a run on 20 January is 54 days old with diffMonths 2 and is listed; one on
					// 10 January is 64 days old and is not.
					if (lastUpdateTime - time < 60 * DateUtils.DAY_IN_MILLIS)
					{
						cal.setTimeInMillis(time);
						// Works across a year boundary: now January 2024, run November 2023 gives
						// 1 * 12 + 0 - 10 = 2.
						int diffMonths = (now.get(Calendar.YEAR) - cal.get(Calendar.YEAR)) * 12 + nowMonth - cal.get(Calendar.MONTH);
						if (diffMonths >= 0 && diffMonths <= 2)
						{
							if (!isRecentlyHeaderAdded)
							{
								addItem(getString(R.string.tracks_header_recently), "", 0, 0, GroupType.IGNORE);
								isRecentlyHeaderAdded = true;
							}
							// Today requires the same month and the same day of month; the flag
							// keeps it to one row however many runs today has.
							if (diffMonths == 0 && now.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH) && !isTodayAdded)
							{
								addItem(getString(R.string.tracks_item_today), "", time, RECENTLY_TODAY, GroupType.IGNORE);
								isTodayAdded = true;
							}
							if (isMonthAdded[diffMonths] == false)
							{
								// Each recent month row takes the time of the first run met in
								// that month; getItemSelectIntent later derives the season and
								// month from that time.
								addItem(
										String.format("%tB", new Object[] { time }),
										String.format("%tY", new Object[] { time }),
										time,
										RECENTLY_MONTH + diffMonths,
										GroupType.IGNORE);
								isMonthAdded[diffMonths] = true;
							}
						}
					}
				}
				// The seasons header is added even when there are no runs.
				addItem(getString(R.string.tracks_header_seasons), "", 0, 0, GroupType.IGNORE);

				TreeSet<Integer> seasons = new TreeSet<Integer>();
				// Walks the times from the end; TreeSet.add returns false for a season already
				// seen, so each season gets one row carrying the time of the first run met.
				for (int i = runTimes.length - 1; i >= 0; i--)
				{
					long time = runTimes[i];
					cal.setTimeInMillis(time);
					int season = getSeason(cal);
					if (seasons.add(season))
					{
						addItem(
								formatSeason(season),
								"",
								time,
								season,
								GroupType.SEASON);
					}
				}
			}
			else if (yearMonth == INVALID_VALUE)
			{
				Calendar cal = Calendar.getInstance();
				TreeSet<Integer> months = new TreeSet<Integer>();
				long[] runTimes = data.getRunStartTimes(resortId);
				for (int i = runTimes.length - 1; i >= 0; i--)
				{
					long time = runTimes[i];
					cal.setTimeInMillis(time);
					int month = getYearMonth(cal);
					// In resort mode the season is ANY_VALUE, so months of every season are
					// listed.
					if ((season == ANY_VALUE || getSeason(cal) == season)
							&& months.add(month))
					{
						addItem(
								String.format("%tB", new Object[] { time }),
								String.format("%tY", new Object[] { time }),
								time,
								month,
								GroupType.MONTH);
					}
				}
			}
			else if (day == INVALID_VALUE)
			{
				Calendar cal = Calendar.getInstance();
				TreeSet<Integer> weeks = new TreeSet<Integer>();
				TreeSet<Integer> days = new TreeSet<Integer>();
				DateFormat df = SimpleDateFormat
						.getDateInstance(SimpleDateFormat.SHORT);
				long[] runTimes = data.getRunStartTimes(resortId);
				for (int i = runTimes.length - 1; i >= 0; i--)
				{
					long time = runTimes[i];
					cal.setTimeInMillis(time);
					if (getYearMonth(cal) == yearMonth)
					{
						// This local day shadows the field, which is INVALID_VALUE on this level.
						int day = cal.get(Calendar.DAY_OF_MONTH);
						if (days.add(day))
						{
							// WEEK_OF_MONTH depends on the locale's first day of week, so week
							// headers may split the month differently between locales.
							int week = cal.get(Calendar.WEEK_OF_MONTH);
							if (weeks.add(week))
							{
								addItem(
										String.format(getString(R.string.tracks_header_week), week), "", 0, 0,
										GroupType.IGNORE);
							}
							addItem(
									String.format("%ta", new Object[] { time }),
									df.format(time),
									time,
									day,
									GroupType.DAY);
						}
					}
				}
			}
			else
			{
				Map<Integer, String> resortNames = new HashMap<Integer, String>();
				// With a concrete resort only its name is looked up; otherwise names of all
				// visited resorts are mapped so each run can show its own resort.
				if (resortId >= 0)
				{
					Resort res = data.getResortById(resortId);
					if (res != null)
						resortNames.put(resortId, res.getName());
				}
				else
				{
					for (Resort r : data.getVisitedResorts(0, Long.MAX_VALUE - 1))
						resortNames.put(r.getId(), r.getName());
				}
				Calendar startCal = Calendar.getInstance();
				// Calendar.set below does not touch milliseconds, so they are cleared first to
				// start exactly at midnight.
				startCal.set(Calendar.MILLISECOND, 0);
				startCal.set(yearMonth / 100, yearMonth % 100, day, 0, 0, 0);
				long startTime = startCal.getTimeInMillis();
				// The window is a fixed 24 hours from local midnight of the chosen day.
				long endTime = startTime + 24 * DateUtils.HOUR_IN_MILLIS;
				SimpleDateFormat df = new SimpleDateFormat("HH:mm");
				int i = 0;
				for (Run run : data.getRuns(startTime, endTime, resortId))
				{
					// Runs are numbered from 1 in the order getRuns returns them.
					i++;
					String resortName = resortNames.get(run.getResortId());
					String runFormat = getString(R.string.tracks_run_format1);
					addItem(
							String.format(runFormat, i, resortName == null ? "" : resortName),
							String.format(
									getString(R.string.tracks_run_format2),
									df.format(new Date(run.getStartTime())),
									df.format(new Date(run.getEndTime()))),
							run.getStartTime(),
							run.getStartTime(),
							GroupType.RUN);
				}
			}
		}
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns null for headers, so clicks and the Select and Delete entries on them do nothing.
	 */
	private Intent getItemSelectIntent(int pos)
	{
		ListItem item = listAdapter.getItem(pos);
		if (item != null && item.type != ListItem.Type.HEADER)
			return getItemSelectIntent(item.id, item.time);
		return null;
	}

	/**
	 * Builds the intent for the level below the current one, carrying the current position plus
	 * the chosen id. How id is read depends on the level, mirroring the ids that updateList gave
	 * its rows.
	 */
	private Intent getItemSelectIntent(long id, long time)
	{
		Intent intent = new Intent(this, TracksActivity.class);
		Tracking.prepareIntent(intent, this);
		if (isFilteringByResort)
			intent.putExtra("ByResort", true);
		// A resort row opens that resort with season ANY_VALUE and no month, which the new
		// activity lists as all months of the resort.
		if (isFilteringByResort && resortId == ANY_VALUE)
		{
			intent.putExtra("resort", (int) id);
			intent.putExtra("season", ANY_VALUE);
		}
		else
		{
			intent.putExtra("resort", resortId);
			if (season == INVALID_VALUE)
			{
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(time);
				// Recent rows skip levels: the season and month, and for today also the day, are
				// derived from the row's time, so today opens the run list directly.
				if (id == RECENTLY_TODAY)
				{
					intent.putExtra("season", getSeason(cal));
					intent.putExtra("month", getYearMonth(cal));
					intent.putExtra("day", cal.get(Calendar.DAY_OF_MONTH));
				}
				else if (id >= RECENTLY_MONTH)
				{
					intent.putExtra("season", getSeason(cal));
					intent.putExtra("month", getYearMonth(cal));
				}
				else
				{
					// Otherwise the row is a season whose id is its start year.
					intent.putExtra("season", (int) id);
				}
			}
			else
			{
				intent.putExtra("season", season);
				if (yearMonth == INVALID_VALUE)
				{
					intent.putExtra("month", (int) id);
				}
				else
				{
					intent.putExtra("season", season);
					intent.putExtra("month", yearMonth);
					if (day == INVALID_VALUE)
					{
						intent.putExtra("day", (int) id);
					}
					else
					{
						// On the run level the intent is replaced: it carries only showMap and the
						// run start time as a long "startTime", not the resort or date.
						intent = new Intent(this, TrackActivityGroup.class);
						Tracking.prepareIntent(intent, this);
						intent.putExtra("showMap", true);
						intent.putExtra("startTime", id);
					}
				}
			}
		}
		return intent;
	}

	/**
	 * Accepts both Integer and Long extras, since this class puts ints for most keys and a long
	 * for startTime; any other type or a missing key yields the default.
	 */
	private long getLongOrIntExtra(String key, long defaultValue)
	{
		Object extra = getIntent().getExtras().get(key);
		if (extra != null)
		{
			if (extra instanceof Long)
				defaultValue = (Long) extra;
			else if (extra instanceof Integer)
				defaultValue = (Integer) extra;
		}
		return defaultValue;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tracks);

		// Created before the state is read, because addItem relies on it once updateList runs.
		statistics = new StatisticsActivityExtension(
				this,
				R.id.layout_tracks_list,
				data,
				transferManager);
		statistics.setOnStatisticsGroupSelectedListener(this);
		StyleManager.customizeStyleForActivity(this, R.string.tab_name_tracks);

		// A first start takes its position from the intent; a re-creation takes it from the bundle
		// written in onSaveInstanceState.
		if (savedInstanceState == null)
		{
			isFilteringByResort = getIntent().getBooleanExtra("ByResort", false);
			resortId = (int) getLongOrIntExtra("resort", ANY_VALUE);
			season = (int) getLongOrIntExtra("season", INVALID_VALUE);
			yearMonth = (int) getLongOrIntExtra("month", INVALID_VALUE);
			day = (int) getLongOrIntExtra("day", INVALID_VALUE);
		}
		else
		{
			isFilteringByResort = savedInstanceState.getBoolean("isFilteringByResort");
			resortId = savedInstanceState.getInt("resortId");
			season = savedInstanceState.getInt("season");
			yearMonth = savedInstanceState.getInt("yearMonth");
			day = savedInstanceState.getInt("day");
		}

		listAdapter = new MyArrayAdapter();
		listView.setAdapter(listAdapter);

		statistics.setTitle(String.format("%s %s",
				getString(R.string.Statistik_fuer),
				getString(R.string.tab_name_tracks)));
		statistics.setResortId(resortId);

		buttonMap.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				TracksActivityGroup.getInstance().startTracksMapActivity();
			}
		});
		findViewById(R.id.tracks_button_place).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				TracksActivityGroup.getInstance().startTracksByResortActivity();
			}
		});
		listView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
			{
				Intent intent = getItemSelectIntent(pos);
				if (intent != null)
					startActivity(intent);
			}
		});

		// The overview and the resort list keep the default title; deeper levels title themselves
		// with their date and the resort name.
		if (season != INVALID_VALUE)
		{
			StringBuilder titleDate = new StringBuilder();
			if (yearMonth == INVALID_VALUE)
			{
				if (season != ANY_VALUE)
					titleDate.append(formatSeason(season));
			}
			else if (day == INVALID_VALUE)
			{
				Calendar cal = Calendar.getInstance();
				// Only the date part of this Calendar is used; the time of day stays at its
				// current value.
				cal.set(yearMonth / 100, yearMonth % 100, 1);
				Date date = cal.getTime();
				titleDate.append(String.format("%tB", date)).append(" ");
				titleDate.append(String.format("%tY", date));
			}
			else
			{
				Calendar cal = Calendar.getInstance();
				cal.set(yearMonth / 100, yearMonth % 100, day);
				titleDate.append(String.format("%ta ", cal.getTime()));
				DateFormat df = SimpleDateFormat
						.getDateInstance(SimpleDateFormat.SHORT);
				titleDate.append(df.format(cal.getTime()));
			}

			// The date-only text is kept apart for the sharing label, while the shown title may be
			// prefixed with the resort name.
			String titleDateString = titleDate.toString();
			String title = titleDate.toString();
			if (resortId != ANY_VALUE)
			{
				ISkiResortData.Resort res = data.getResortById(resortId);
				if (res != null)
				{
					String resortName = res.getName();
					if (title != null && title.length() != 0)
						title = resortName + ", " + title;
					else
						title = resortName;
				}
			}

			titleBar.setText(title);
			statistics.setTitle(String.format("%s %s",
					getString(R.string.Statistik_fuer), title));
			statistics.setSharingLabelText(titleDateString);
		}
		registerForContextMenu(listView);
        if(getIntent().getBooleanExtra("ShowEndTrackActivity", false))
        {
            if(SlopeTrackService.isRunning())
            {
            }
        }
	}

	/**
	 * Chooses the tracking screen id from the deepest level that is set, and marks the statistics
	 * view when not in portrait display mode.
	 */
	private void updateTrackingId()
	{
		if (day != INVALID_VALUE)
			trackingId = "tracks-abfahrten-f\u00fcr-1-tag";
		else if (yearMonth != INVALID_VALUE)
			trackingId = "tracks-tage";
		else if (season != INVALID_VALUE)
			trackingId = "tracks-monate";
		else if (isFilteringByResort)
			trackingId = "tracks-skiorte";
		else
			trackingId = "tracks-\u00fcbersicht";
		if (!statistics.isPortraitDisplayMode())
			trackingExtra = "statistik";
		else
			trackingExtra = "";
	}

	@Override
	public void onRunDataChanged()
	{
		// Any run data change rebuilds the whole visible state, list and statistics included.
		onVisibleAgain();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		savedInstanceState.putBoolean("isFilteringByResort", isFilteringByResort);
		savedInstanceState.putInt("resortId", resortId);
		savedInstanceState.putInt("season", season);
		savedInstanceState.putInt("yearMonth", yearMonth);
		savedInstanceState.putInt("day", day);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Pairs with the registration in onVisibleAgain so hidden screens are not rebuilt on data
		// changes.
		dataNotificationManager.removeOnDataChangedListener(this);
	}

	@Override
	public void onVisibleAgain()
	{
		super.onVisibleAgain();

		//Allow screen rotation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		dataNotificationManager.addOnDataChangedListener(this);
		// The list is rebuilt on every return to view, so changes made on deeper screens, such as
		// deletions, show up here.
		updateList();

		statistics.updateLayout();
		updateTrackingId();
		if (statistics.isPortraitDisplayMode())
		{
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo)
	{
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		ListItem item = listAdapter.getItem(info.position);
		// Headers get no menu, matching the null returned by getItemSelectIntent for them.
		if (item != null && item.type != ListItem.Type.HEADER)
		{
			menu.add(R.string.menu_select);
			menu.add(R.string.menu_delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		boolean handled = false;
		// Entries are told apart by their title text, as they were added without item ids.
		if (getString(R.string.menu_select).equals(item.getTitle()))
		{
			Intent intent = getItemSelectIntent(info.position);
			if (intent != null)
				startActivity(intent);
			handled = true;
		}
		else if (getString(R.string.menu_delete).equals(item.getTitle()))
		{
			// The select intent is reused to find the scope of what a row covers before deleting
			// it.
			Intent intent = getItemSelectIntent(info.position);
			if (intent != null)
			{
				// Only the run-level intent carries startTime; deleting [start, start + 1) with
				// resort -1 removes that one run.
				long itemStartTime = intent.getLongExtra("startTime", -1);
				if (itemStartTime != -1)
				{
					data.deleteRuns(itemStartTime, itemStartTime + 1, -1);
				}
				else
				{
					int itemResortId = intent.getIntExtra("resort", ANY_VALUE);
					int itemSeason = intent.getIntExtra("season", INVALID_VALUE);
					if (itemSeason != INVALID_VALUE)
					{
						if (itemSeason == ANY_VALUE && !intent.hasExtra("month"))
						{
							// Season ANY_VALUE with a resort and no month deletes every run of that resort.
							if (itemResortId != INVALID_VALUE)
								data.deleteRuns(0, ISlopeTrackData.Run.LATEST_POSSIBLE_TIME, itemResortId);
						}
						else
						{
							// Deletes one range from the earliest to one past the latest matching
							// start time. Example: matching starts 100, 200 and 300 give the range
							// 100 to 301. If nothing matches, the range stays inverted
							// (LATEST_POSSIBLE_TIME to 0).
							int itemYearMonth = intent.getIntExtra("month", INVALID_VALUE);
							int itemDay = intent.getIntExtra("day", INVALID_VALUE);

							Calendar cal = Calendar.getInstance();
							long delStartTime = ISlopeTrackData.Run.LATEST_POSSIBLE_TIME;
							long delEndTime = 0;
							long[] runTimes = data.getRunStartTimes(resortId);
							for (long time : runTimes)
							{
								cal.setTimeInMillis(time);
								if ((itemSeason == ANY_VALUE || itemSeason == getSeason(cal))
										&& (itemYearMonth == INVALID_VALUE || itemYearMonth == getYearMonth(cal))
										&& (itemDay == INVALID_VALUE || itemDay == cal.get(Calendar.DAY_OF_MONTH)))
								{
									delStartTime = Math.min(delStartTime, time);
									delEndTime = Math.max(delEndTime, time + 1);
								}
							}
							data.deleteRuns(delStartTime, delEndTime, itemResortId);
						}
					}
				}
			}
			// Rebuilt right away, since the deletion does not wait for a data-change notification.
			updateList();
			handled = true;
		}
		return handled;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Rotation is handled here by refreshing the tab bar, the statistics layout and the
		// tracking id for the new orientation.
		super.callSuperOnConfigurationChanged(newConfig);
		SlopeTrackActivity.getInstance().setTabsVisibility(newConfig);
		statistics.updateLayout();
		updateTrackingId();
		Tracking.trackScreenView(this);
	}

	@Override
	public void onStatisticsGroupSelected(long id, long time)
	{
		// A statistics group opens the same screen as a click on its row, because addItem
		// registered the group with that row's id and time.
		Intent intent = getItemSelectIntent(id, time);
		if (intent != null)
			startActivity(intent);
	}
}
