/*
 * Checks that a ToastEvent survives a Parcel round trip with its id and message parts, and how
 * makeToastStr places its extra text. The position given to the constructor decides where the
 * extra goes between the parts: position 1 turns "A", "B" into "AxB".
 */
package com.gs.phone.entity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ToastEventTest {
    @Test
    public void crossesAParcelAndBuildsItsText() {
        ToastEvent event = new ToastEvent(ToastEvent.AOC_MSG, 1, "A", "B");
        Parcel parcel = Parcel.obtain();
        event.writeToParcel(parcel, 0);
        // Rewinds to the start; without it createFromParcel would read from the end of the written
        // data.
        parcel.setDataPosition(0);
        ToastEvent copy = ToastEvent.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(ToastEvent.AOC_MSG, copy.getEventId());
        assertArrayEquals(new String[] {"A", "B"}, copy.getMsg());
        assertEquals("AxB", copy.makeToastStr("x"));
        assertEquals(event.toString(), copy.toString());
    }

    @Test
    public void leavesTheExtraOutWhenThePositionMatchesNoPart() {
        // Position -1 matches no part, so the extra is dropped; an event with no parts yields the
        // extra alone.
        assertEquals("AB", new ToastEvent(1, -1, "A", "B").makeToastStr("x"));
        assertEquals("x", new ToastEvent(1).makeToastStr("x"));
    }
}
