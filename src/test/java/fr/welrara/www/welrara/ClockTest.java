/*
 * Checks the clock of an Entity_BetList that closes at second 1000000, stepping through its states
 * and the text for the time left.
 */
package fr.welrara.www.welrara;

import static org.junit.Assert.assertEquals;

import fr.welrara.www.welrara.Entities.Entity_BetList;

import org.junit.Test;

/** The clock rules the home and the bet lists rest on. */
public class ClockTest extends AppTest {

    @Test
    public void clockStatesAndTimeLeft() {
        Entity_BetList betList = new Entity_BetList(null);
        betList.close_time = 1000000;
        // One second before close_time minus WARNING_TIME the list is open; from that second it
        // warns; at close_time it is closed. The later state therefore takes each boundary second.
        assertEquals(Entity_BetList.CLOCK_OPEN, betList.getClockState(1000000 - Entity_BetList.WARNING_TIME - 1));
        assertEquals(Entity_BetList.CLOCK_WARNING, betList.getClockState(1000000 - Entity_BetList.WARNING_TIME));
        assertEquals(Entity_BetList.CLOCK_CLOSED, betList.getClockState(1000000));
        // A completed list shows CLOCK_OK until close_time and turns closed from then on. An etat
        // of 1 ends the clock whatever the time, even at 0.
        betList.user_completed_state = 1;
        assertEquals(Entity_BetList.CLOCK_OK, betList.getClockState(999999));
        assertEquals(Entity_BetList.CLOCK_CLOSED, betList.getClockState(1000000));
        betList.etat = 1;
        assertEquals(Entity_BetList.CLOCK_ENDED, betList.getClockState(0));

        // 90000 s left reads "1j", yet exactly 86400 s still reads "24h", so days are used only
        // above one full day. 3600 s reads "60m" in the same way.
        assertEquals("1j", betList.getTimeLeftToClose(1000000 - 90000));
        assertEquals("24h", betList.getTimeLeftToClose(1000000 - 86400));
        assertEquals("60m", betList.getTimeLeftToClose(1000000 - 3600));
    }
}
