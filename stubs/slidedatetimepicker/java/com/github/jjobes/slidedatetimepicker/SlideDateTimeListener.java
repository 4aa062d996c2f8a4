/*
 * Stand-in for the SlideDateTimePicker library, which no package registry serves here.
 * Only what the app calls: the listener that receives the chosen date and time.
 */
package com.github.jjobes.slidedatetimepicker;

import java.util.Date;

public abstract class SlideDateTimeListener {

    public abstract void onDateTimeSet(Date date);
}
