// Stand-in for the slide date-time picker library's SlideDateTimeListener
// (com.github.jjobes.slidedatetimepicker), written from this project's callers: what the picker
// reports when its dialog closes.
package com.github.jjobes.slidedatetimepicker;

import java.util.Date;

/**
 * Declared as an interface here, so callers must implement both methods, while the library
 * declares SlideDateTimeListener as an abstract class whose cancel method has an empty default
 * body.
 */
public interface SlideDateTimeListener {

    /** OK was pressed; date holds the picked day and time. */
    void onDateTimeSet(Date date);

    /** The dialog was cancelled. */
    void onDateTimeCancel();
}
