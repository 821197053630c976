/*
 * Tracks live activities in push order; pop drops the newest and throws IndexOutOfBoundsException
 * when the list is empty, remove drops a given activity, and size reports the count.
 */
package com.alrazo.channel;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class MainActivityStack
{
    private List<Activity> activityList = new ArrayList<Activity>();

    public void push(Activity activity)
    {
        activityList.add(activity);
    }

    public void pop()
    {
        activityList.remove(activityList.size() - 1);
    }

    public void remove(Activity activity)
    {
        activityList.remove(activity);
    }

    public int size()
    {
        return activityList.size();
    }
}
