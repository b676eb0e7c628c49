package com.torlator.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class WebConfigurationManager {

	/**
	 * The log tag for this class.
	 */
	private static final String TAG = WebConfigurationManager.class.getSimpleName();
	private static final String PREFS_NAME = "WebConfig";
	/**
	 * This key's own name is stored encrypted. Decrypting it back to the name shows that the
	 * stored data was written with the same seed.
	 */
	private static final String PREF_KNOWN_CLEARTEXT = "KnownCleartext";
	private static final String PREF_CONFIG = "Config";
	/**
	 * This is the seed for overloads without one. Changing it makes stored configuration
	 * unreadable because the known-cleartext check fails.
	 */
	private static final String ENCRYPTION_SEED = "ENCRYPTION_SEED_PLACEHOLDER";

	/**
	 * Static instance of the this class. Used with the {@link #getInstance()} method 
	 * for lazily instantiating a global class for caching the configuration between 
	 * requests to fetch and persist the serialized data.
	 */
	private static class SingletonHolder
	{
		/**
		 * Global instance of this class.
		 */
		public static final WebConfigurationManager instance = new WebConfigurationManager();
	}

	public interface WebConfiguration {

		String serializeToString();
		boolean deserializeFromString(String json);

	}
	
	/**
	 * Global cached WebConfiguration
	 */
	private WebConfiguration mConfig = null;
	
	/**
	 * Access the singleton class and create it if it hasn't been instantiated yet.
	 * @return  The singleton instance of the {@link WebConfigurationManager}.
	 */
	public static WebConfigurationManager getInstance()
	{
		return SingletonHolder.instance;
	}

	/**
	 * Private constructor; use {@link #getInstance()}.
	 */
	private WebConfigurationManager() {
		
	}
	
	public WebConfiguration getConfiguration(Context context, Class<?> resultType)
	{
		return getConfiguration(context, resultType, ENCRYPTION_SEED);
	}
	
	public WebConfiguration getConfiguration(Context context, Class<?> resultType, String seed)
	{
		//return from cached configuration if it exists
		if (mConfig != null)
		{
			// The cached instance is returned regardless of resultType or seed. The first
			// successful load or set wins until it is replaced.
			return mConfig;
		}
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		try {
			// try placing into WebConfiguration object
			mConfig = (WebConfiguration)resultType.newInstance();
				
			// test that we're using the same encryption seed
			String result = StringEncryption.decrypt(seed, settings.getString(PREF_KNOWN_CLEARTEXT, null));
			if (PREF_KNOWN_CLEARTEXT.equals(result))
			{
				// return previously save config information
				String setPref = StringEncryption.decrypt(seed, settings.getString(PREF_CONFIG, null));
				if (setPref != null && mConfig.deserializeFromString(setPref) == true)
				{
					return mConfig;
				}
				else {
					Log.v(TAG, "Configuration was missing or invalid.");
				}
			}
			else {
				Log.v(TAG, "Encryption seed has been modified or no previous configuration existed.");
			}
		} catch (IllegalAccessException e) {
			Log.e(TAG, "Failed to deserialize configuration", e);
		} catch (InstantiationException e) {
			Log.e(TAG, "Failed to deserialize configuration", e);
		}
		
		// No failure is cached, so the next call tries storage again.
		mConfig = null;
		return null;
	}
	
	public void setConfiguration(Context context, WebConfiguration configuration)
	{
		setConfiguration(context, configuration, ENCRYPTION_SEED);
	}

	public void setConfiguration(Context context, WebConfiguration configuration, String seed)
	{
		// The cache is updated before writing. A null configuration clears the cache and removes
		// the stored config but keeps the known-cleartext entry.
		mConfig = configuration;
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		String serialized = null;
		if (mConfig != null)
		{
			serialized = StringEncryption.encrypt(seed, mConfig.serializeToString());
		}
		
		if (serialized != null)
		{
			editor.putString(PREF_KNOWN_CLEARTEXT, StringEncryption.encrypt(seed, PREF_KNOWN_CLEARTEXT));
			editor.putString(PREF_CONFIG, serialized);
		}
		else {
			editor.remove(PREF_CONFIG);
		}
		// commit writes synchronously on the calling thread.
		editor.commit();
	}
}
