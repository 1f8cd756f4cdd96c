/*
 * Reads and writes single boolean, string and int values in one private SharedPreferences file,
 * opening it afresh on every call. Every setter saves with commit(), so the value is written to
 * disk before the call returns. Each getter falls back to a fixed default when the key is absent:
 * true, false, "" or 0, depending on the method. exitLogin resets a fixed group of login keys in a
 * single commit.
 */
package com.zentefen.shufa.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreferenceUtils {
    /**
     * Name of the preferences file used by every method here; if it changes, these methods no
     * longer see values stored under the old name.
     */
    private static String baseUser = "User";

    public static void changeValue(Context context, String key, boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(baseUser, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        // commit() writes synchronously and returns whether it succeeded; that result is dropped
        // here and in the other setters.
        editor.commit();
    }

    public static boolean getValue(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(baseUser, Context.MODE_PRIVATE);
        // A key that was never set reads as true here. getValueDefaultFalse reads the same file
        // but defaults to false.
        return sharedPreferences.getBoolean(key, true);
    }

    public static boolean getValueDefaultFalse(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(baseUser, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key, false);
    }

    public static void setStrValue(Context context, String key, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(baseUser, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String getStrValue(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(baseUser, Context.MODE_PRIVATE);
        // An absent key reads as "" rather than null. Passing null to setStrValue removes the key,
        // so it also reads back as "".
        return sharedPreferences.getString(key, "");
    }

    public static void setIntValue(Context context, String key, int value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(baseUser, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static int getIntValue(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(baseUser, Context.MODE_PRIVATE);
        // An absent key reads as 0.
        return sharedPreferences.getInt(key, 0);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(baseUser, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static void exitLogin(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(baseUser, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // All four edits go through one editor and one commit, so they are applied together.
        // phone, guid and remindDay are reset to the same values their getters return for a
        // missing key.
        editor.putBoolean("User_Login_Status", false);
        editor.putString("phone", "");
        editor.putString("guid", "");
        editor.putInt("remindDay", 0);
        editor.commit();
    }

}
