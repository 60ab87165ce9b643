package ch.melvevan.slopetrack.shadows;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's finish() only marks an activity finished; on Android a child activity's finish
 * reaches its ActivityGroup through finishFromChild, which the tab groups use to step back.
 */
@Implements(Activity.class)
public class FinishReachesParent extends ShadowActivity {
    @Implementation
    @Override
    protected void finish() {
        super.finish();
        Activity parent = ReflectionHelpers.getField(realActivity, "mParent");
        if (parent != null) {
            parent.finishFromChild(realActivity);
        }
    }
}
