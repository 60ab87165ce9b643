package ch.melvevan.slopetrack.shadows;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/** Puts the real ActivityGroup back in place of Robolectric's fake, so tab groups host children. */
@Implements(ActivityGroup.class)
public class RealActivityGroup extends FinishReachesParent {
}
