package ch.melvevan.slopetrack.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Puts the real TabSpec back in place of Robolectric's fake. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
