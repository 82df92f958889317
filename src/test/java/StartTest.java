import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

public class StartTest {

    @AfterClass
    public static void stop() throws Exception {
        Emulator.stop();
    }

    @Test
    public void gameCanvasBecomesCurrentAndItsThreadRuns() throws Exception {
        Emulator.start();
        Emulator.frames(3);
        Object canvas = Emulator.get("GLoftASCR", "gameCanvas");
        assertEquals("GameCanvas", canvas.getClass().getName());
        // Key presses reach only the current Displayable, so the canvas must be it.
        assertEquals(canvas, Emulator.display().getCurrent());
        // The thread repaints about every 100 ms: the boot screen moves from state 18 to 0 and
        // counts its ticks.
        int ticks = Emulator.getInt("GameCanvas", "stateTicks");
        Emulator.frames(3);
        assertEquals(0, Emulator.state());
        // Only growth is checked, so the test does not depend on how many ticks fit in three
        // frames.
        assertTrue(Emulator.getInt("GameCanvas", "stateTicks") > ticks);
    }
}
