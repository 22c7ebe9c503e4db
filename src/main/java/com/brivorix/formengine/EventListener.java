/*
 * Pairs a listener of any type with the form field it observes and the script handler it calls
 * into, keeping all three in protected fields for subclasses to read.
 */
package com.brivorix.formengine;

import com.brivorix.formengine.fields.FormField;

/**
 * Wrapper for a listener. This class associates the listener with the {@code FormField} it is
 * installed on and the {@code ScriptHandler} it calls into, and gives generic access to the
 * original listener.
 */
public class EventListener<T> {

    /**
     * All three fields start null and are set by the constructor, which does not check its
     * arguments for null.
     */
    protected FormField field = null;
    protected ScriptHandler handler = null;
    protected T originalListener = null;

    /**
     * @param	originalListener	The wrapped listener
     * @param	field				{@code FormField} being observed
     * @param	handler				{@code ScriptHandler} being called into
     */
    public EventListener(T originalListener, FormField field, ScriptHandler handler) {
        this.originalListener = originalListener;
        this.field = field;
        this.handler = handler;
    }
}
