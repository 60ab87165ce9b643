/*
 * Gives activities a shared look: every TextView under the window's decor view gets a normal or
 * bold typeface, ScrollViews lose their vertical fading edge, and list, scroll and web views have
 * overscroll turned off. The typefaces and the setOverScrollMode methods are static state.
 * initialize fills that state lazily, the first time customizeStyle or a typeface getter finds its
 * typeface null. setOverScrollMode is looked up by reflection for each view class, and a class
 * whose lookup fails keeps a null entry and is skipped.
 */
package ch.melvevan.slopetrack;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class StyleManager {

	public static Typeface normTypeface;
	public static Typeface boldTypeface;
	
	/**
	 * Styles the activity, then sets the titlebar_textview text from the given string resource,
	 * but only when that view exists and is a TextView.
	 */
	public synchronized static void customizeStyleForActivity(Activity activity, int titlebarText) {
		customizeStyle(activity);
		View v = activity.findViewById(R.id.titlebar_textview);
		if (v != null && v instanceof TextView) {
			TextView tv = (TextView)v;
			tv.setText(titlebarText);
		}
	}
	
	public synchronized static void customizeStyle(Activity activity) {
		if (normTypeface == null) {
			initialize(activity.getResources().getAssets());
		}
		customizeStyleForViewAndSubviews(activity.getWindow().getDecorView());
	}

	/**
	 * Returns null, and logs the exception, when the class has no public setOverScrollMode(int).
	 */
	private static Method getSetOverScrollModeMethod(Class<?> viewClass) {
		Method r = null;
		try {
			r = viewClass.getMethod("setOverScrollMode",
					new Class[] { Integer.TYPE });
		} catch (Exception e) {
			Log.i(StyleManager.class.getName(), e.toString());
		}
		return r;
	}
	
	private static void initialize(AssetManager assetManager) {
		normTypeface = Typeface.create("Helvetica Neue", Typeface.NORMAL);
		boldTypeface = Typeface.create("Helvetica Neue", Typeface.BOLD);

		// Adds one entry per class in scrollViewClass order, so entry i belongs to
		// scrollViewClass[i].
		for (Class<?> viewClass : scrollViewClass) {
			methodSetOverScrollMode.add(getSetOverScrollModeMethod(viewClass));
		}
	}

	private static void customizeStyleForView(View v) {
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			Typeface tf = tv.getTypeface();
			// Bold is preserved by checking the view's current typeface; a view with no typeface
			// gets the normal one.
			if (tf != null && tf.isBold()) {
				tv.setTypeface(boldTypeface);
			}
			else {
				tv.setTypeface(normTypeface);
			}
		}
		if (v instanceof ScrollView) {
			((ScrollView)v).setVerticalFadingEdgeEnabled(false);
		}
		// Relies on initialize having filled methodSetOverScrollMode, whose entries are matched to
		// scrollViewClass by index.
		for (int i = 0; i < scrollViewClass.length; ++i) {
			Method m = methodSetOverScrollMode.get(i);
			if (m != null) {
				if (scrollViewClass[i].isInstance(v)) {
					try {
						m.invoke(v, new Object[]{ View.OVER_SCROLL_NEVER });
					} catch (Exception e) {
						Log.w(StyleManager.class.getName(), e.toString());
					}
				}
			}
		}
	}

	/**
	 * Styles each child of v and recurses into child groups; v itself is not styled by this call,
	 * only its descendants.
	 */
	public static void customizeStyleForViewAndSubviews(View v) {
		if (v != null) {
			if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) v;
				int size = vg.getChildCount();
				for (int i = 0; i < size; ++i) {
					View vChild = vg.getChildAt(i);
					customizeStyleForView(vChild);
					if (vChild instanceof ViewGroup) {
						StyleManager.customizeStyleForViewAndSubviews(vChild);
					}
				}
			}
		}
	}
	
	public static Typeface getNormTypeface(Resources res) {
		if (normTypeface == null) {
			initialize(res.getAssets());
		}
		return normTypeface;
	}

	public static Typeface getBoldTypeface(Resources res) {
		if (boldTypeface == null) {
			initialize(res.getAssets());
		}
		return boldTypeface;
	}

	private final static Class<?>[] scrollViewClass = new Class<?>[] { 
			AbsListView.class, ScrollView.class, WebView.class};
	private static ArrayList<Method> methodSetOverScrollMode 
			= new ArrayList<Method>();
}
