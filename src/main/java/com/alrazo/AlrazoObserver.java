package com.alrazo;

/**
 * Callback invoked by AlrazoObserverManager; arg is always null there.
 */
public interface AlrazoObserver {
    public void update(Object arg);
}
