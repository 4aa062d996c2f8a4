package com.elrerel.listeners;

import com.elrerel.defaultClasses.BaseObject;

import java.util.List;

/**
 * De listener voor een handler waarvan de data is gewijzigd
 */
public interface BaseHandlerDataChangedListener {
    /**
     * Wordt aangeroepen met een nieuwe gesorteerde lijst van de objecten van de handler (null als de handler is beeindigd)
     */
    void objectArrayHasChanged(List<BaseObject> objects);
}
