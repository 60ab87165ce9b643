/*
 * Builds Android share intents for one ski run and for aggregated statistics, each with localized
 * text plus a PNG drawn onto a mutable copy of a background resource. shareRun composes the text,
 * draws header text, the optional height profile and a caption, then requests a static map image
 * in the background; finishSharingRun adds the map, writes the PNG under external storage and
 * opens a chooser. shareStatistics picks its first sentence by aggregation type, draws the graph
 * and header, and saves and shares synchronously. Every path gets its resources from
 * SlopeTrackActivity.getInstance() and starts the chooser through it.
 */
package ch.melvevan.slopetrack.sharing;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;

import ch.melvevan.slopetrack.ITransferManager;
import ch.melvevan.slopetrack.R;
import ch.melvevan.slopetrack.SlopeTrackActivity;
import ch.melvevan.slopetrack.StatisticsView;
import ch.melvevan.slopetrack.StyleManager;
import ch.melvevan.slopetrack.TransferManager;
import ch.melvevan.slopetrack.util.Formatting;
import ch.melvevan.slopetrack.util.GMapsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.List;
import java.util.Locale;

public class SharingUtils {

	private static String getEnglishNumeralSuffix(int num) {
		String str = "th";
		// 11th, 12th, 13th (also 111th, 112th, ...) take "th"
		int lastTwoDigits = num % 100;
		if (lastTwoDigits < 11 || lastTwoDigits > 13) {
			int tens = num % 10;
			switch (tens) {
			case 1:
				str = "st";
				break;
			case 2:
				str = "nd";
				break;
			case 3:
				str = "rd";
				break;
			}
		}
		return str;
	}

	/**
	 * Fallback for every default language other than fr, it and en; num is ignored, so 3 becomes
	 * "3.".
	 */
	private static String getDeNumeralSuffix(int num) {
		return ".";
	}

	/**
	 * Only 1 depends on gender ("re" or "er"); every other number gets "e", e.g. 2 becomes "2e".
	 */
	private static String getFrNumeralSuffix(int num, boolean femaleGender) {
		String str;
		if (num == 1) {
			if (femaleGender) {
				str = "re";
			} else {
				str = "er";
			}
		} else {
			str = "e";
		}
		return str;
	}

	/**
	 * num is not used; femaleGender alone chooses between the two fixed indicator characters.
	 */
	private static String getItNumeralSuffix(int num, boolean femaleGender) {
		String str;
		if (femaleGender) {
			str = "\u00AA";
		} else {
			str = "\u00BA";
		}
		return str;
	}

	/**
	 * The language comes from the default locale at call time, not from the resources, so it can
	 * differ from the language of the formatted strings.
	 */
	private static String getNumeralSuffix(int num, boolean femaleGender) {
		String language = Locale.getDefault().getLanguage();
		String suffix;
		if (language.equals("fr")) {
			suffix = getFrNumeralSuffix(num, femaleGender);
		} else if (language.equals("it")) {
			suffix = getItNumeralSuffix(num, femaleGender);
		} else if (language.equals("en")) {
			suffix = getEnglishNumeralSuffix(num);
		} else {
			suffix = getDeNumeralSuffix(num);
		}
		return suffix;
	}

	private static Bitmap loadMutableBitmap(Resources res, int resourceId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Disabling density scaling keeps the image at its pixel size, so the hard-coded drawing
		// coordinates in the share methods land where expected.
		options.inScaled = false;
		try {
			// inMutable is set by reflection because the field may not exist on the running
			// platform; any failure just falls through to the copy below.
			Field f = BitmapFactory.Options.class.getField("inMutable");
			if (f != null) {
				f.setBoolean(options, true);
			}
		} catch (Exception ex) {
			// field not available; a mutable copy is made below
		}
		Bitmap bmp = BitmapFactory.decodeResource(res, resourceId, options);
		// Canvas needs a mutable bitmap, so an immutable decode result is replaced by a mutable
		// ARGB_8888 copy.
		if (!bmp.isMutable()) {
			bmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
		}
		return bmp;
	}

	private static void drawSharingImageHeaderText(Canvas canvas) {
		Resources res = SlopeTrackActivity.getInstance().getResources();
		String text1 = res.getString(R.string.ShareImageText1);
		String text2 = res.getString(R.string.ShareImageText2);
		String text3 = res.getString(R.string.ShareImageText3);
		int textColor = Color.parseColor("#4C4C4C");
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTypeface(StyleManager.getNormTypeface(res));
		textPaint.setTextSize(18.0f);
		textPaint.setColor(textColor);
		Paint textBoldPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textBoldPaint.setTypeface(StyleManager.getBoldTypeface(res));
		textBoldPaint.setTextSize(18.0f);
		textBoldPaint.setColor(textColor);
		canvas.drawText(text1, 120, 42, textPaint);
		// text2 is drawn in bold on the same baseline just after text1 with a 5 px gap; if text1
		// measures 200 px, text2 starts at x 325.
		canvas.drawText(text2, 120 + textPaint.measureText(text1) + 5, 42,
				textBoldPaint);
		canvas.drawText(text3, 120, 66, textPaint);
	}

	public static void shareRun(long runStartTime, long runEndTime,
			int runId, String skiResortName, int fullAltitudeDifference,
			float kmRun, List<Location> locations, Bitmap heightProfileBitmap) {

		Resources res = SlopeTrackActivity.getInstance().getResources();
		// The run id is treated as masculine when choosing the ordinal suffix.
		String runTrackSuffix = getNumeralSuffix(runId, false);
		// Run times are in milliseconds; e.g. 3725 s yields 1 h, 2 min and 5 s from the three
		// expressions passed to the format string.
		int durationSeconds = (int) ((runEndTime - runStartTime) / 1000);
		String intentSubject = res
				.getString(R.string.run_recommendation_subject);
		String intentText = String.format(res
				.getString(R.string.run_recommendation_text), skiResortName,
				runId, kmRun, fullAltitudeDifference, durationSeconds / 3600,
				(durationSeconds / 60) % 60, durationSeconds % 60,
				runTrackSuffix);
		String imageText = String.format(res
				.getString(R.string.run_recommendation_image_info),
				DateFormat.getDateInstance(DateFormat.SHORT).format(
						runStartTime), DateFormat.getTimeInstance(
						DateFormat.SHORT).format(runStartTime), skiResortName,
				runId);
		final String intentTitle = res.getString(R.string.button_share);

		final Bitmap bmp = loadMutableBitmap(res, R.raw.sharing_background);
		final Canvas canvas = new Canvas(bmp);
		drawSharingImageHeaderText(canvas);

		// height graph
		if (heightProfileBitmap != null) {
			Matrix m = new Matrix();
			m.postTranslate(370, 160);
			// Matching the canvas density to the profile bitmap's density keeps it from being
			// rescaled; the density is reset afterwards so later draws are unaffected.
			canvas.setDensity(heightProfileBitmap.getDensity());
			canvas.drawBitmap(heightProfileBitmap, m, new Paint());
			canvas.setDensity(Bitmap.DENSITY_NONE);
		}

		// header text
		Paint textPaint = new Paint();
		textPaint.setTypeface(StyleManager.normTypeface);
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(24);
		textPaint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(imageText, 30, 150, textPaint);

		// The intent, target file, bitmap and canvas are final because the asynchronous callback
		// below captures them and finishes the image later.
		final Intent intent = new Intent(Intent.ACTION_SEND)
				.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Intent.EXTRA_SUBJECT, intentSubject);
		intent.putExtra(Intent.EXTRA_TEXT, intentText);

		// save the bitmap to file
		final File outputFile = new File(Environment
				.getExternalStorageDirectory(),
				"/Android/data/ch.melvevan.slopetrack/share/");
		outputFile.mkdirs();
		// The file name includes the run id, so sharing the same run again overwrites its earlier
		// image while other runs keep theirs.
		final File bmpFile = new File(outputFile, String.format(
				"share_run_%d.png", runId));

		// start to load map image
		String url = res.getString(R.string.static_map_url) + "sensor=false&maptype=satellite&size=320x370&path=color:0x0000FF"
				+ GMapsUtils.encodePolyline(locations, 1900);

		TransferManager.loadImageInBackground(new ITransferManager.ImageLoadRequest(url) {
			@Override
			public void onLoaded(Bitmap mapBitmap) {
				finishSharingRun(intent, bmpFile, bmp, canvas, mapBitmap,
						intentTitle);
			}
		});
	}

	/**
	 * Runs when the background map load completes; if no map bitmap arrived, nothing is saved and
	 * no chooser is shown.
	 */
	private static void finishSharingRun(Intent intent, File bmpFile,
			Bitmap bmp, Canvas canvas, Bitmap mapBitmap, String intentTitle) {
		// sharing only happens once the map image has been loaded
		if (mapBitmap != null) {
			Matrix m = new Matrix();
			m.postTranslate(30, 160);
			canvas.drawBitmap(mapBitmap, m, new Paint());

			try {
				FileOutputStream out = new FileOutputStream(bmpFile);
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}

			intent.setType("image/png");
			// The stream is a file Uri pointing at the PNG just written, so the receiving app must
			// be able to read that external storage path.
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(bmpFile));
			SlopeTrackActivity.getInstance().startActivity(
					Intent.createChooser(intent, intentTitle));
		}
	}

	public static void shareStatistics(Bitmap graphBitmap,
			final StatisticsView.StatisticsViewConfiguration configuration) {

		// Without aggregated data or its type there is no sentence to build, so nothing is shared.
		if (configuration.aggregatedRunData == null
				|| configuration.aggregatedRunData.type == null) {
			return;
		}

		Resources res = SlopeTrackActivity.getInstance().getResources();
		String intentTitle = res.getString(R.string.button_share);

		String factStr1 = "";
		int numberOfRuns = configuration.aggregatedRunData.numberOfRuns;
		// collectionSize counts groups and drives the singular or plural word for SEASON, MONTH,
		// DAY and RESORT, while RUN uses numberOfRuns instead.
		int collectionSize = configuration.aggregatedRunData.groups.size();
		switch (configuration.aggregatedRunData.type) {
		case SEASON:
			factStr1 = String.format(res
					.getString(R.string.statsSharingText1Seasons),
					String.valueOf(collectionSize)
							+ getNumeralSuffix(collectionSize, true));
			break;
		case MONTH:
			String mon = (collectionSize == 1) ? res
					.getString(R.string.Monat) : res
					.getString(R.string.Monaten);
			factStr1 = String.format(res
					.getString(R.string.statsSharingText1Months),
					configuration.aggregatedRunData.labelForSharing,
					collectionSize, mon);
			break;
		case DAY:
			String gen = (collectionSize == 1) ? res.getString(R.string.Tag)
					: res.getString(R.string.Tagen);
			factStr1 = String.format(res
					.getString(R.string.statsSharingText1Days),
					configuration.aggregatedRunData.labelForSharing,
					collectionSize, gen);
			break;
		case RUN:
			String trackStr = (numberOfRuns == 1) ? res
					.getString(R.string.Track) : res
					.getString(R.string.TrackPl);
			// A resort object yields a date range with its name; an empty or null resort name
			// falls back to the multiple-locations text; otherwise the label and that name are
			// used.
			if (configuration.aggregatedRunData.skiResort != null) {
				factStr1 = String.format(res
						.getString(R.string.statsSharingText1OneLocation),
						Formatting
								.formatTime(configuration.aggregatedRunData.startDate),
						Formatting
								.formatTime(configuration.aggregatedRunData.endDate),
						configuration.aggregatedRunData.skiResort.getName(),
						numberOfRuns, trackStr);
			} else if (configuration.aggregatedRunData.skiResortName == null
					|| configuration.aggregatedRunData.skiResortName.length() == 0) {
				factStr1 = String
						.format(res
								.getString(R.string.statsSharingText1RunsMultipleLocations),
								configuration.aggregatedRunData.labelForSharing,
								numberOfRuns, trackStr);
			} else {
				factStr1 = String.format(res
						.getString(R.string.statsSharingText1Runs),
						configuration.aggregatedRunData.labelForSharing,
						configuration.aggregatedRunData.skiResortName,
						numberOfRuns, trackStr);
			}
			break;
		case RESORT:
			// A start or end date of -1 means no date range, so the shorter text without dates is
			// used.
			if (configuration.aggregatedRunData.startDate != -1
					&& configuration.aggregatedRunData.endDate != -1) {
				String locationStr = (collectionSize == 1) ? res
						.getString(R.string.Skigebiet) : res
						.getString(R.string.Skigebieten);
				factStr1 = String.format(res
						.getString(R.string.statsSharingText1LocationsInclDate),
						Formatting
								.formatTime(configuration.aggregatedRunData.startDate),
						Formatting
								.formatTime(configuration.aggregatedRunData.endDate),
						collectionSize, locationStr);
			} else {
				String locationStr = (collectionSize == 1) ? res
						.getString(R.string.Skigebiet) : res
						.getString(R.string.Skigebieten);
				factStr1 = String.format(res
						.getString(R.string.statsSharingText1Locations),
						collectionSize, locationStr);
			}
			break;
		}
		// factStr1 stays empty if the type matches none of the cases, and the body below still
		// includes this second fact line.
		String factStr2 = String.format(res
				.getString(R.string.statsSharingText2),
				configuration.aggregatedRunData.distance,
				configuration.aggregatedRunData.altitudeDifference,
				Formatting.formatTime(configuration.aggregatedRunData.duration));

		// text body of the share intent
		String intentText = String
				.format("%s\n%s\n\n%s\n\n%s\n\n%s\n%s\n", res
						.getString(R.string.statsSharingTitle), factStr1,
						factStr2, res.getString(R.string.statsSharingText3),
						res.getString(R.string.statsSharingText4), res
								.getString(R.string.statsSharingText5));

		Bitmap bmp = loadMutableBitmap(res, R.raw.sharing_background);
		final Canvas canvas = new Canvas(bmp);
		// statistics diagram
		if (graphBitmap != null) {
			Matrix m = new Matrix();
			// The graph is drawn first, so the header text drawn afterwards lies on top of it
			// where they overlap.
			m.postTranslate(0, 107);
			canvas.setDensity(graphBitmap.getDensity());
			canvas.drawBitmap(graphBitmap, m, new Paint());
			canvas.setDensity(Bitmap.DENSITY_NONE);
		}

		drawSharingImageHeaderText(canvas);

		final Intent intent = new Intent(Intent.ACTION_SEND)
				.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Intent.EXTRA_SUBJECT, "Slope Track");
		intent.putExtra(Intent.EXTRA_TEXT, intentText);

		// save the bitmap to file
		File outputFile = new File(Environment.getExternalStorageDirectory(),
				"/Android/data/ch.melvevan.slopetrack/share/");
		outputFile.mkdirs();
		// The file name is fixed, so each statistics share overwrites the previous image; unlike
		// shareRun, the image is written and shared immediately without waiting for any download.
		File bmpFile = new File(outputFile, "share_statistics.png");
		try {
			FileOutputStream out = new FileOutputStream(bmpFile);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		intent.setType("image/png");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(bmpFile));
		SlopeTrackActivity.getInstance().startActivity(
				Intent.createChooser(intent, intentTitle));
	}
}
