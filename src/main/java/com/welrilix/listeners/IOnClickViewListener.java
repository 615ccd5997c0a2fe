package com.welrilix.listeners;

public interface IOnClickViewListener {
    /**
     * Takes no arguments, so one instance cannot tell two views apart.
     */
    void onClick();
}
