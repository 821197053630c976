package com.alrazo.channel;

import java.util.ArrayList;
import java.util.List;

public class MainActivityStack
{
    private List<MainActivity> activityList = new ArrayList<MainActivity>();

    public void push(MainActivity activity)
    {
        activityList.add(activity);
    }

    public void pop()
    {
        activityList.remove(activityList.size() - 1);
    }

    public void remove(MainActivity activity)
    {
        activityList.remove(activity);
    }

    public int size()
    {
        return activityList.size();
    }
}
