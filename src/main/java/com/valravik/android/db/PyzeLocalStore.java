/*
 * Keeps key-value data in the private "pyze" SharedPreferences file behind a lazily created
 * singleton, with an in-memory map that mirrors values written or read. Saves put the value in the
 * map and then commit synchronously. Reads answer from the map when the key is present; otherwise
 * they load from preferences and cache the result, so later reads of that key skip disk.
 */
package com.valravik.android.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.valravik.android.PyzeManager;

import java.util.HashMap;
import java.util.Map;

public class PyzeLocalStore {
	
	private Context context;
	private static PyzeLocalStore _instance;
	/**
	 * Write-through cache keyed like the preferences. Values are stored boxed, so each key must be
	 * read with the same type it was saved with or the cast in the getter fails.
	 */
	private Map<String, Object> preferencesCacheMap;
	
	private PyzeLocalStore () {
		// The context is taken from PyzeManager on the first getInstance call, so that context
		// must already be set before the store is first used.
		this.context = PyzeManager.getContext();
		preferencesCacheMap = new HashMap<String, Object>();
	}
	
	public static PyzeLocalStore getInstance(){
		if(_instance == null){
			_instance = new PyzeLocalStore();
		}
		return _instance;
	}

	private SharedPreferences getPreferences(){
		return context.getSharedPreferences("pyze",Context.MODE_PRIVATE);
	}
	
	/**
	 * Empties the cache first so no cleared value can still be served from memory. The result is
	 * commit's success flag.
	 */
	public boolean clearAllData() {
		preferencesCacheMap.clear();
		return getPreferences().edit().clear().commit();
	}
	
	public boolean saveToPreferences(final String key, String value){
		// The cache is updated before commit, so it holds the new value even when commit returns
		// false.
		preferencesCacheMap.put(key, value);
		return getPreferences().edit().putString(key, value).commit();
	}
	
	public boolean saveToPreferences(final String key, Boolean value){
		preferencesCacheMap.put(key, value);
		return getPreferences().edit().putBoolean(key, value).commit();
	}
	
	public boolean saveToPreferences(final String key, Float value){
		preferencesCacheMap.put(key, value);
		return getPreferences().edit().putFloat(key, value).commit();
	}
	
	public boolean saveToPreferences(final String key, int value){
		preferencesCacheMap.put(key, value);
		return getPreferences().edit().putInt(key, value).commit();
	}
	
	public boolean saveToPreferences(final String key, Long value){
		preferencesCacheMap.put(key, value);
		return getPreferences().edit().putLong(key, value).commit();
	}
	
	public String getStringFromPreferences(final String key, String defaultValue){
		if(preferencesCacheMap.containsKey(key)) 
			return (String)preferencesCacheMap.get(key);
		
		// A missing key caches the default too: reading "k" with default "a" and later with
		// default "b" returns "a" both times until "k" is saved.
		String value = getPreferences().getString(key, defaultValue);
		preferencesCacheMap.put(key, value);
		return value;
	}
	
	
	public boolean getFromPreferences(final String key, Boolean defaultValue){
		if(preferencesCacheMap.containsKey(key)) 
			return (Boolean)preferencesCacheMap.get(key);
		
		// defaultValue must be non-null, since getBoolean takes a primitive and unboxing null
		// throws.
		Boolean value =  getPreferences().getBoolean(key, defaultValue);
		preferencesCacheMap.put(key, value);
		return value;
	}
	
	public Float getFromPreferences(final String key, Float defaultValue){
		
		if(preferencesCacheMap.containsKey(key)) 
			return (Float)preferencesCacheMap.get(key);
		
		Float value = getPreferences().getFloat(key, defaultValue);
		preferencesCacheMap.put(key, value);
		return value;
	}
	
	public int getFromPreferences(final String key, int defaultValue){
		
		if(preferencesCacheMap.containsKey(key)) 
			return (Integer)preferencesCacheMap.get(key);
		
		 int value = getPreferences().getInt(key, defaultValue);
		 preferencesCacheMap.put(key, value);
		 return value;
	}
	
	public Long getFromPreferences(final String key, Long defaultValue){
		
		if(preferencesCacheMap.containsKey(key)) 
			return (Long)preferencesCacheMap.get(key);
		
		 Long value = getPreferences().getLong(key, defaultValue);
		 preferencesCacheMap.put(key, value);
		 return value;
	}
	
}
