/*
 * Starts the target activity with an explicit intent and, when isFinish is true, finishes the
 * calling activity right after.
 */
package com.zentefen.shufa.utils;

import android.app.Activity;
import android.content.Intent;

public class ToolsUtil {
    public static void activitySkip(Activity activity, Class<?> target, boolean isFinish){
        activity.startActivity(new Intent(activity, target));
        if(isFinish){
            activity.finish();
        }
    }
}
