/*
 * Holds observers for one-shot notification: each attached observer is called once, then dropped.
 */
package com.alrazo;

import java.util.ArrayList;
import java.util.List;

public class AlrazoObserverManager {
    private List<AlrazoObserver> observers;

    public AlrazoObserverManager() {
        observers = new ArrayList<AlrazoObserver>();
    }

    public void clear() {
        observers.clear();
    }

    public void attach(AlrazoObserver observer) {
        observers.add(observer);
    }

    public void notifyObservers() {
        // Each is removed before its call, so observers attached during update run in this same
        // loop.
        while(observers.size() > 0) {
            observers.remove(0).update(null);
        }
    }
}
