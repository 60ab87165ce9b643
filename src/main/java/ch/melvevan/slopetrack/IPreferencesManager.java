/*
 * Declares stored user settings: profile values, consent flags, favourite tabs, power and accuracy
 * settings, video download state, automatic run recognition and the time of the last
 * out-of-Switzerland warning.
 */
package ch.melvevan.slopetrack;

public interface IPreferencesManager {

	/**
	 * Gender values, where 0 means no value was chosen.
	 */
	public static final int GENDER_NO_VALUE = 0;
	public static final int GENDER_WOMAN = 1;
	public static final int GENDER_MAN = 2;

	int getBirthYear();

	void setBirthYear(int birthYear);

	int getGender();

	void setGender(int gender);

	int getSports();

	void setSports(int sports);

	boolean areTermsAccepted();

	void setTermsAccepted();

	boolean isSendingAllowed();

	void setSendingAllowed(boolean v);

	boolean isFavorite(int tabId);

	void setFavorite(int tabId, boolean favorite);

    float getPowerSafeLevel();

    void setPowerSafeLevel(float power);

    boolean getPowerSafeLevelSet();

    void setPowerSafeLevelSet(boolean set);

    float getAccuracy();

    void setAccuracy(float accuracy);

    boolean areVideosDownloaded();

    boolean askedToDownloadVideos();

    void setVideosDownloaded(boolean downloaded);

    void setAskedToDownloadVideos();

    boolean isAutoRunRecognition();

    void setAutoRunRecognition(boolean enabled);

    long getLastOutOfSwitzerlandWarningTime();

    void setLastOutOfSwitzerlandWarningTime(long time);

    /**
     * Sports values, where 0 means no value was chosen.
     */
    int SPORTS_NO_VALUE = 0;

	/** Ski. No snowboard, no spherical wheel */
	int SPORTS_SKI = 1;

	/** Snowboard, no ski, no spherical wheel */
	int SPORTS_SNOWBOARD = 2;

	/** Ski, Snowboard, no spherical wheel */
	int SPORTS_SKI_SNOWBOARD = 3;
}
