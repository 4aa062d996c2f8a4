/*
 * Minimal handler for TemplateObject, built without a filter and with
 * "nameOfTheMainIDFieldOfTheClass" as its id field. Listener setup is left entirely to the base
 * class.
 */
package com.elrerel.schoolblogger.handlers;

import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.schoolblogger.dataClasses.TemplateObject;

public class TemplateHandler extends BaseHandler {

    /**************************
     * CONSTRUCTOR
     **************************/

    public TemplateHandler(String kindNaam) {
        super(kindNaam, TemplateObject.class, "nameOfTheMainIDFieldOfTheClass");
    }

    /**************************
     * OVERRIDES
     **************************/

    @Override
    protected void setCallCollectorListener() {
        super.setCallCollectorListener();
    }
}
