package ch.melvevan.slopetrack.shadows;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/** Puts the real TabActivity back in place of Robolectric's fake. */
@Implements(TabActivity.class)
public class RealTabActivity extends RealActivityGroup {
}
