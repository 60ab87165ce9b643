/*
 * Hosts a stack of child activities inside one activity group, showing each child's window in a
 * ViewAnimator with slide animations. startChildActivity gives each child a numeric id and records
 * its own id and its parent's id as intent extras. finishFromChild reads those extras to destroy
 * the finished child and bring its parent back, and otherwise finishes the whole group. Back
 * presses, menus and configuration changes go to the current child. onCreate must run first,
 * because it creates the animator that displayWindow uses.
 */
package ch.melvevan.slopetrack.activitygroup;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

import ch.melvevan.slopetrack.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

public class BaseActivityGroup extends ActivityGroupOnBackWrapper {
	
	/**
	 * Intent extra keys that carry a child's own id and its parent's id.
	 */
	private static String ID_TAG = "BaseActivityGroup.id";
	private static String PARENT_ID_TAG = "BaseActivityGroup.parentId";
	
	// View Animator
	private ViewAnimator viewAnimator;
    
	// interal
    private int uniqueActivityId = 0;
    /**
     * Id of the child currently shown. 0 means none, and then onBackPressed finishes the group.
     */
    private int currentActivityId = 0;
    /**
     * The first window stays in place. After that, each new window replaces the old view at index
     * 0.
     */
    private boolean firstViewAdded = false;
    
    /**
     * Each flag is set while a call is being passed to the current child. If the call comes back
     * into this group meanwhile, it returns false or does nothing instead of passing it on again.
     */
    private boolean inOnCreateOptionsMenu = false;
    private boolean inOnMenuItemSelected = false;
    private boolean inOnConfigurationChanged = false;
    
    /**
     * Destroys an activity in a local activity manager.
     * 
     * @param lam {@link LocalActivityManager} object
     * @param id Child ID of the activity {@link String}
     */
    @SuppressWarnings("unchecked")
	public static void destroyActivityFromLocalActivityManager(LocalActivityManager lam, String id) {
    	// A null manager does nothing. After the normal destroy, the id's entry is also removed by
    	// reflection from the manager's private mActivities map and mActivityArray list. Any
    	// reflection exception is printed and swallowed, so the destroyActivity call still stands.
    	if (lam != null) {
	    	lam.destroyActivity(id, true);
	    	try {
	    		Field mActivitiesField = LocalActivityManager.class.getDeclaredField("mActivities");
	    		if (mActivitiesField != null) {
		    		mActivitiesField.setAccessible(true);
		        	Map<String, Object> mActivities = (Map<String, Object>)mActivitiesField.get(lam);
		        	if (mActivities != null) {
		        		mActivities.remove(id);
		        	}
	    		}
	    		Field mActivityArrayField = LocalActivityManager.class.getDeclaredField("mActivityArray");
	    		if (mActivityArrayField != null) {
		    		mActivityArrayField.setAccessible(true);
			       	ArrayList<Object> mActivityArray = (ArrayList<Object>)mActivityArrayField.get(lam);
			       	if (mActivityArray != null) {
				       	for (Object record:mActivityArray) {
				       		// getDeclaredField throws if a record has no such field, which ends
				       		// the loop through the outer catch.
				       		Field idField = record.getClass().getDeclaredField("id");
				       		if (idField != null) {
					      		idField.setAccessible(true);
					      		String recordId = (String)idField.get(record);
					       		if (id.equals(recordId)) {
					       			// The break must follow the removal, because continuing a
					       			// for-each over a modified ArrayList throws
					       			// ConcurrentModificationException.
					       			mActivityArray.remove(record);
					       			break;
					       		}
				       		}
				       	}
			       	}
	    		}
	    	} catch (Exception ex) {
	    		ex.printStackTrace();
	    	}
    	}
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // create ViewAnimator to display the views
	    viewAnimator = new ViewAnimator(getApplicationContext());
	    // The first child appears without any animation.
	    viewAnimator.setAnimateFirstView(false);
	    setContentView(viewAnimator);
	}

	/**
	 * When the flag is true, the right-to-left pair is used; when false, the left-to-right pair is
	 * used.
	 */
	protected void displayWindow(Window w, boolean recongnizeDirection){
		
		int inAnimationId;
		int outAnimationId;
		
		if (recongnizeDirection) {
			inAnimationId = R.anim.translation_rtol_in;
			outAnimationId = R.anim.translation_rtol_out;
		} else {
			inAnimationId = R.anim.translation_ltor_in;
			outAnimationId = R.anim.translation_ltor_out;
		}
		viewAnimator.addView(w.getDecorView());
		viewAnimator.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), inAnimationId));
		viewAnimator.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), outAnimationId));
		viewAnimator.showNext();
		// Trace: the first call adds a view (1 child) and sets the flag. Each later call adds a
		// view (2 children), shows it, and removes index 0, leaving 1 again.
		if (firstViewAdded) {
			viewAnimator.removeViewAt(0);
		} else {
			firstViewAdded = true;
		}
	}
    
	@Override
	public void finishFromChild(Activity child) {

    	LocalActivityManager lam = getLocalActivityManager();
		Activity childActivity;
		Activity parentActivity;
    	// An id of 0 means the child has no id extra, so the group itself finishes.
    	int childId = child.getIntent().getIntExtra(ID_TAG, 0);
    	
    	// Trace: child 2 with parent 1 destroys "2", sets current to 1, restarts "1" reordered to
    	// the front, and slides its window back in. reverseAnimation defaults to false here, which
    	// gives the left-to-right pair.
    	if (childId > 0) {
    		if ((childActivity = lam.getActivity(Integer.toString(childId))) != null) {
    			int parentId = childActivity.getIntent().getIntExtra(PARENT_ID_TAG, 0);
    			if (parentId > 0) {
    				if ((parentActivity = lam.getActivity(Integer.toString(parentId))) != null) {
    					destroyActivityFromLocalActivityManager(lam, Integer.toString(childId));
    					currentActivityId = parentId;
    			    	Intent parentIntent = parentActivity.getIntent();
    			    	if (parentIntent != null) {
        					lam.startActivity(Integer.toString(parentId), parentIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    			    	}
    					boolean reverseAnimation = child.getIntent().getBooleanExtra("reverseAnimation", false);
    			    	displayWindow(parentActivity.getWindow(), reverseAnimation);
    					return;
    				}
    			}
    		}
    	}
    	// Reached when any id or lookup is missing, including for the root child, which has no
    	// parent id.
    	finish();
	}
	
	@Override
	public void startActivityFromChild(Activity child, Intent intent, int requestCode) {
		// Intents without an action are hosted inside this group. Those with an action start
		// normally, and requestCode is ignored only for hosted ones.
		if (intent.getAction() == null) {
			startChildActivity(child, intent);
		} else {
			super.startActivityFromChild(child, intent, requestCode);
		}
	}
	
	public void startChildActivity(Activity parent, Intent intent) {
		
		// Pre-increment from 0 makes ids start at 1, so 0 can mean "none". Ids are never reused.
		uniqueActivityId++;
		String id = Integer.toString(uniqueActivityId);
		// The id extras are written into the caller's intent object.
		intent.putExtra(ID_TAG, uniqueActivityId);
		// The group itself as parent marks a root child, which gets no parent id.
		if (parent != this) {
			int parentActivityId = parent.getIntent().getIntExtra(ID_TAG, 0);
			if (parentActivityId > 0) {
				intent.putExtra(PARENT_ID_TAG, parentActivityId);
			}
		}
		Window window = getLocalActivityManager().startActivity(id, intent);
        // A null window shows nothing and leaves currentActivityId unchanged, though the id number
        // is still used up. Without reverseAnimation, the right-to-left pair is used.
        if (window != null) {
        	boolean reverseAnimation = intent.getBooleanExtra("reverseAnimation", false);
        	displayWindow(window, !reverseAnimation);
        	currentActivityId = uniqueActivityId;
        }
	}
	
    @Override
    public void onBackPressed() {
    	if (currentActivityId != 0) {
	        String id = Integer.toString(currentActivityId);
	        Activity currentActivity = getLocalActivityManager().getActivity(id);
	        if (currentActivity != null) {
	        	// Calling finish on a hosted child reaches finishFromChild above, which restores
	        	// the child's parent.
	        	currentActivity.finish();
	        	return;
	        }
    	}
        // Last activity so finish
        finish();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;

        if (inOnCreateOptionsMenu) {
            result = false;
        } else {
        	Activity currentActivity = getLocalActivityManager().getCurrentActivity();
            if (currentActivity!=null) {
                inOnCreateOptionsMenu = true;
                result = currentActivity.onCreateOptionsMenu(menu);
                inOnCreateOptionsMenu = false;
            } else {
                // Without a current child, the group's own menu handling is used.
                result = super.onCreateOptionsMenu(menu);
            }
        }
        return result;
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean result;
        
        if (inOnMenuItemSelected) {
            result = false;
        } else {
        	Activity currentActivity = getLocalActivityManager().getCurrentActivity();
            if (currentActivity != null) {
                inOnMenuItemSelected = true;
                result = currentActivity.onMenuItemSelected(featureId, item);
                inOnMenuItemSelected = false;
            } else {
                result = super.onMenuItemSelected(featureId, item);
            }
        }
        return result;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The group always handles the change itself first, then passes it to the current child
        // once.
        super.onConfigurationChanged(newConfig);
        if (!inOnConfigurationChanged) {
        	Activity currentActivity = getLocalActivityManager().getCurrentActivity();
            if (currentActivity != null) {
                inOnConfigurationChanged = true;
                currentActivity.onConfigurationChanged(newConfig);
                inOnConfigurationChanged = false;
            }
        }
    }
}
