/*
 * Lets the user pick a ski resort from a filterable list, or create one from the typed text, and
 * reports the chosen resort id to the static onResultListener before closing. The adapter is
 * filled from the injected resort data on creation. Each keystroke re-filters it, and a tap or the
 * context menu's select entry reports the item's id. The keyboard's next action stores the typed
 * name as a new resort at the last known location. Non-internal resorts can also be deleted from
 * the context menu. The listener must be assigned before this screen starts, because every result
 * path calls it directly.
 */
package ch.melvevan.slopetrack;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ch.melvevan.slopetrack.data.ISkiResortData;
import ch.melvevan.slopetrack.location.ILocationUtils;

import com.google.inject.Inject;

import java.util.List;

public class ChooseResortActivity extends BaseActivity implements AdapterView.OnItemClickListener, TextWatcher, TextView.OnEditorActionListener {

    /**
     * Static, so it is shared by all instances and outlives each one; it receives one resort id
     * for each selection or creation.
     */
    public static OnResultListener onResultListener;

    @Inject private ISkiResortData resortData;
    @Inject private ILocationUtils locationUtils;

    private MyArrayAdapter resortListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        trackingId = "wahl-skiort";
        setContentView(R.layout.choose_resort);
        StyleManager.customizeStyleForActivity(this, R.string.tracks_button_new_track);

        // Filtering and deletion later go through this adapter, so the list view always shows the
        // adapter's current filtered items.
        resortListAdapter = new MyArrayAdapter(this, R.layout.choose_list_item, R.id.list_item_label, resortData.getResorts());
        ListView resortList = (ListView) findViewById(R.id.resortList);
        // Registering the list makes a long press on a row open onCreateContextMenu for that row.
        registerForContextMenu(resortList);
        resortList.setAdapter(resortListAdapter);
        resortList.setOnItemClickListener(this);

        EditText editFilter = (EditText) findViewById(R.id.resortTextEdit);
        editFilter.addTextChangedListener(this);
        editFilter.setOnEditorActionListener(this);
    }

    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // pos indexes the adapter's current, possibly filtered, items, so getItem returns the
        // resort actually shown in the tapped row.
        onResultListener.onResult(resortListAdapter.getItem(pos).getId());
        hideKeyboard();
        finish();
    }

    public void afterTextChanged(Editable s) {
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // ArrayAdapter filters on a background thread, so the list updates shortly after the
        // keystroke, always using the full current text.
        resortListAdapter.getFilter().filter(s);
    }

    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_NEXT: // adds the typed name as a new resort
                // Without a last known location the new resort is stored at 0.0, 0.0.
                double lat = 0.0;
                double lon = 0.0;
                Location location = locationUtils.getLastKnownLocation();
                if (location != null) {
                    lat = location.getLatitude();
                    lon = location.getLongitude();
                }
                // The id returned by addResort is reported at once, so the caller gets a new
                // resort exactly as if it had been picked from the list.
                int resortId = resortData.addResort(v.getText().toString(), lat, lon);
                onResultListener.onResult(resortId);
                finish();
                break;

            default:
                break;
        }
        // Returning false leaves every action unconsumed, so the editor's default handling still
        // runs, including for NEXT.
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Because the menu was registered on a ListView, menuInfo is an AdapterContextMenuInfo
        // whose position is the pressed row.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        ISkiResortData.Resort resort = resortListAdapter.getItem(info.position);
        menu.add(R.string.menu_select);
        // Internal resorts only get the select entry, so they cannot be deleted here.
        if (!resort.isInternal()) {
            menu.add(R.string.menu_delete);
        }
    }

    @Override    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The items were added without ids, so they are told apart by comparing their titles with
        // the string resources.
        if (getString(R.string.menu_select).equals(item.getTitle())) {
            onResultListener.onResult(resortListAdapter.getItem(info.position).getId());
            hideKeyboard();
            finish();

        } else if (getString(R.string.menu_delete).equals(item.getTitle())) {
            ISkiResortData.Resort resort = resortListAdapter.getItem(info.position);
            if (resort != null && !resort.isInternal()) {
                // While a filter is active, ArrayAdapter.remove drops the item only from the
                // unfiltered list, so re-running the filter with the current text is what takes
                // the row off screen.
                resortListAdapter.remove(resort);
                EditText editFilter = (EditText) findViewById(R.id.resortTextEdit);
                resortListAdapter.getFilter().filter(editFilter.getText());
                resortData.deleteResort(resort);
            }
        }
        return super.onContextItemSelected(item);
    }

    private void hideKeyboard() {
        // Hiding needs the focused view's window token; with no focused view or no token, nothing
        // happens.
        View currentFocusView = getCurrentFocus();
        if (currentFocusView != null) {
            IBinder token = currentFocusView.getWindowToken();
            if (token != null) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    private static class MyArrayAdapter extends ArrayAdapter<ISkiResortData.Resort> {
        public MyArrayAdapter(Context context, int resource, int textViewId, List<ISkiResortData.Resort> data) {
            super(context, resource, textViewId, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView binds the resort's text into list_item_label, the text view id given
            // to the constructor, and reuses convertView when one is passed.
            View resultView = super.getView(position, convertView, parent);
            View checkView = resultView.findViewById(R.id.list_item_checkbox);
            if (checkView != null) {
                // overwrite icon (display a triangle indicating that the arrow is a context menu)
                checkView.setBackgroundResource(R.drawable.triangle_right);
            }
            // Styling runs on every bind, including recycled rows, so reused views always get the
            // app style.
            StyleManager.customizeStyleForViewAndSubviews(resultView);
            return resultView;
        }
    }

    public static interface OnResultListener {
        /**
         * Gets called when a resort has been selected in the ChooseResortActivity.
         *
         * @param resortId Id of the selected resort.
         */
        public void onResult(int resortId);
    }
}
