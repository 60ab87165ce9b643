/*
 * Stores the app's user settings and flags in one private shared-preferences file, with a typed
 * getter and setter per key. Getters return a fixed default for keys never written, such as false,
 * 0 or GENDER_NO_VALUE. Every setter writes with commit. Favorite resorts are kept as one
 * comma-separated string of ids, which isFavorite scans and setFavorite rewrites whole.
 */
package ch.melvevan.slopetrack;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * As a singleton the injector hands out one instance holding one preferences handle.
 */
@Singleton
public class PreferencesManager implements IPreferencesManager {
    final private SharedPreferences prefs;
    @Inject
    public PreferencesManager(final Context context) {
        prefs = context.getSharedPreferences("SlopeTrack", Context.MODE_PRIVATE);
    }

    @Override
    public boolean areTermsAccepted() {
        return prefs.getBoolean("areTermsAccepted", false);
    }

    @Override
    public void setTermsAccepted() {
        // commit writes to disk before returning, so callers wait for the write; its boolean
        // result is ignored here as in the other setters.
        prefs.edit().putBoolean("areTermsAccepted", true).commit();
    }

    @Override
    public boolean isSendingAllowed() {
        return prefs.getBoolean("sendingAllowed", false);
    }

    @Override
    public void setSendingAllowed(boolean allowed) {
        prefs.edit().putBoolean("sendingAllowed", allowed).commit();
    }

    @Override
    public int getBirthYear() {
        return prefs.getInt("birthYear", 0);
    }

    @Override
    public void setBirthYear(int year) {
        prefs.edit().putInt("birthYear", year).commit();
    }

    @Override
    public int getGender() {
        return prefs.getInt("gender", GENDER_NO_VALUE);
    }

    @Override
    public void setGender(int gender) {
        prefs.edit().putInt("gender", gender).commit();
    }

    @Override
    public int getSports() {
        return prefs.getInt("sports", 0);
    }

    @Override
    public void setSports(int sports) {
        prefs.edit().putInt("sports", sports).commit();
    }

    @Override
    public float getAccuracy() {
        return prefs.getFloat("accuracy", 0f);
    }

    @Override
    public void setAccuracy(float acc) {
        prefs.edit().putFloat("accuracy", acc).commit();
    }

    @Override
    public boolean isAutoRunRecognition() {
        return prefs.getBoolean("autoRunRecognition", false);
    }

    @Override
    public void setAutoRunRecognition(boolean allowed) {
        prefs.edit().putBoolean("autoRunRecognition", allowed).commit();
    }

    @Override
    public boolean askedToDownloadVideos() {
        return prefs.getBoolean("askedToDownloadVideos", false);
    }

    @Override
    public void setAskedToDownloadVideos() {
        prefs.edit().putBoolean("askedToDownloadVideos", true).commit();
    }

    @Override
    public boolean areVideosDownloaded() {
        return prefs.getBoolean("videosDownloaded", false);
    }

    @Override
    public void setVideosDownloaded(boolean downloaded) {
        prefs.edit().putBoolean("videosDownloaded", downloaded).commit();
    }
    
    @Override
    public long getLastOutOfSwitzerlandWarningTime() {
      return prefs.getLong("lastOutOfSwitzerlandWarningTime", 0);
    }
    
    @Override
    public void setLastOutOfSwitzerlandWarningTime(long time) {
      prefs.edit().putLong("lastOutOfSwitzerlandWarningTime", time).commit();
    }
    
    @Override
    public float getPowerSafeLevel() {
      return prefs.getFloat("powersafelevel", 0f);
    }
    
    @Override
    public void setPowerSafeLevel(float acc) {
      prefs.edit().putFloat("powersafelevel", acc).commit();
    }
    
    @Override
    public boolean getPowerSafeLevelSet() {
      return prefs.getBoolean("powersafelevelset", false);
    }
    
    @Override
    public void setPowerSafeLevelSet(boolean status) {
      prefs.edit().putBoolean("powersafelevelset", status).commit();
    }
    
    @Override
    public boolean isFavorite(int resortId) {
        boolean retVal = false;
        // An empty stored value splits into one empty string, which the length check skips. For
        // "12,7", asking for 7 matches the second entry and returns true. A non-numeric entry
        // makes parseInt throw NumberFormatException out of this method.
        List<String> favs =  Arrays.asList(prefs.getString("favorites", "").split(","));
        for (String sResortId : favs) {
            if (sResortId != null && sResortId.length() > 0) {
                if (Integer.parseInt(sResortId) == resortId) {
                    retVal = true;
                    break;
                }
            }
        }
        return retVal;
    }
    
    @Override
    public void setFavorite(int resortId, boolean state) {
        boolean resortFound = false;
        List<String> favsList = Arrays.asList(prefs.getString("favorites", "").split(","));
        // Arrays.asList is fixed-size, so the entries are copied into an ArrayList before any
        // remove or add.
        ArrayList<String> favs = new ArrayList<String>(favsList);
        for (String sResortId : favs) {
            if (sResortId != null && sResortId.length() > 0) {
                if (Integer.parseInt(sResortId) == resortId) {
                    resortFound = true;
                    if (!state) {
                        // The break right after remove keeps the for-each iterator from advancing
                        // over the changed list; only the first matching entry is removed.
                        favs.remove(sResortId);
                    }
                    break;
                }
            }
        }

        // A missing id is appended only when it is being set. Setting an existing favorite or
        // clearing an absent one leaves the list unchanged.
        if (!resortFound && state) {
            String sResortId = Integer.toString(resortId);
            if (sResortId != null) {
                favs.add(sResortId);
            }
        }
        
        // Starting from an empty stored string, adding 5 gives the list ["", "5"]. The empty first
        // entry leaves the builder empty, so no comma is written and "5" is stored; adding 9 next
        // gives "5,9".
        StringBuilder sb = new StringBuilder();
        for (String sResortId : favs) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(sResortId);
        }
        String favsString = sb.toString();
        prefs.edit().putString("favorites", favsString).commit();
    }    

}
