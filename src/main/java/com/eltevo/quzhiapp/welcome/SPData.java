package com.eltevo.quzhiapp.welcome;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A SharedPreferences file of the given name.
 */
public class SPData {

    private SharedPreferences sharedPreferences;

    public SPData(Context context, String name){
        sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The stored text, or "" when there is none. */
    public String getString(String key){
        return sharedPreferences.getString(key, "");
    }

    public void putString(String key, String value){
        sharedPreferences.edit().putString(key, value).apply();
    }
}
