import com.cycling74.jitter.JitterMatrix;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class D4_med_matrixTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Collects everything printed, so outlets and errors can be compared as text; stdout keeps the
     * real stream to put back afterwards.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    /**
     * One matrix is reused for every store; stored keyframes keep their values after it changes,
     * as the refusal test shows with 40.
     */
    private final JitterMatrix source = new JitterMatrix(4, "char", 2, 2);
    private D4_med_matrix object;

    // the frames around 5 (xfade on) and 15 (xfade off), then the last one
    private static final String AT_5 = "outlet 2: 0.5\noutlet 1: jit_matrix 20\noutlet 0: jit_matrix 10";
    /**
     * The crossfade reads 0.0 because the keyframe at 10 was stored with xfade off, though the
     * next keyframe still comes out.
     */
    private static final String AT_15 = "outlet 2: 0.0\noutlet 1: jit_matrix 30\noutlet 0: jit_matrix 20";
    /**
     * On the last keyframe there is no next one, so outlet 1 prints nothing.
     */
    private static final String AT_20 = "outlet 2: 0.0\noutlet 0: jit_matrix 30";
    private static final String EMPTY = "outlet 2: 0.0\noutlet 0: jit_matrix 0";

    @Before
    public void start() {
        // Autoflush makes each println reach the buffer before it is read.
        System.setOut(new PrintStream(printed, true));
        // The object resolves write and read folders from the patch path, so this keeps them
        // inside the temporary folder.
        System.setProperty("patcher.file", folder.getRoot() + "/patch.maxpat");
        object = new D4_med_matrix(2, 2);
    }

    @After
    public void stop() {
        System.setOut(stdout);
        // Cleared so later tests don't inherit this run's folder.
        System.clearProperty("patcher.file");
    }

    // a matrix whose first plane is value comes in, and is stored at frame f
    private void store(float f, int value, int xfade) {
        // setall repeats the four values in every cell, so cell 0 0 prints as value 1 2 3.
        source.setall(new int[] { value, 1, 2, 3 });
        object.jit_matrix(source.getName());
        object.store(f, xfade);
    }

    // keyframes out of order: 10 at 0 (xfade on), 20 at 10 (off), 30 at 20 (on)
    private void storeThree() {
        store(20, 30, 1);
        store(0, 10, 1);
        store(10, 20, 0);
    }

    // what was printed since the last look, a matrix shown by its first plane value
    private String out() {
        // Turns "outlet 0: jit_matrix u7 cell 0 0: 10 1 2 3" into "outlet 0: jit_matrix 10", and
        // an all-zero matrix into 0.
        String s = printed.toString().trim().replaceAll("u\\d+ cell 0 0: (\\d+) 1 2 3", "$1")
                .replaceAll("u\\d+ cell 0 0: 0 0 0 0", "0");
        // Emptied so the next call sees only new output.
        printed.reset();
        return s;
    }

    private String frame(float f) {
        // Drains earlier output so only this frame's lines are returned.
        out();
        object.frame(f);
        return out();
    }

    @Test
    public void frameGivesTheKeyframesAroundItAndTheXfade() {
        storeThree();
        // Frame 5 lies between keyframes 0 and 10: (5 - 0) / (10 - 0) = 0.5.
        assertEquals(AT_5, frame(5));
        assertEquals(AT_15, frame(15));
        assertEquals(AT_20, frame(20));
    }

    @Test
    public void frameBeforeTheFirstKeyframeOrWithNoneGivesTheEmptyMatrix() {
        assertEquals(EMPTY, frame(3));
        store(5, 10, 1);
        assertEquals(EMPTY, frame(3));
        assertTrue(frame(-1).startsWith("error: D4_med_matrix: frame needs to be 0 or greater"));
    }

    @Test
    public void bangOutputsTheLastFrameAgain() {
        storeThree();
        object.frame(5);
        out();
        object.bang();
        assertEquals(AT_5, out());
    }

    @Test
    public void storeRefusesABadFrameOrXfadeAndKeepsTheStoredKeyframe() {
        storeThree();
        store(-1, 40, 1);
        store(5, 40, 2);
        store(0, 40, 1);
        store(10, 40, 1);
        assertEquals("error: D4_med_matrix store: frame must be 0 or greater\n"
                + "error: D4_med_matrix store: xfade must be 0 (off) or 1 (on)\n"
                + "error: D4_med_matrix: new frame must have a unique frame number\n"
                + "error: D4_med_matrix: new frame must have a unique frame number", out());
        // Frames still show 10 and 20, not 40, so refused stores changed nothing.
        assertEquals(AT_5, frame(5));
        assertEquals(AT_15, frame(15));
    }

    @Test
    public void deleteRemovesAKeyframeAndReportsWhatIsNotThere() {
        storeThree();
        object.delete(10);
        // With 10 gone, frame 5 lies between 0 and 20: 5 / 20 = 0.25.
        assertEquals("outlet 2: 0.25\noutlet 1: jit_matrix 30\noutlet 0: jit_matrix 10", frame(5));
        object.delete(0);
        // Frame 5 now comes before the first remaining keyframe, 20.
        assertEquals(EMPTY, frame(5));
        assertEquals(AT_20, frame(20));
        object.delete(7);
        object.delete(20);
        object.delete(20);
        assertEquals("error: D4_med_matrix delete: no keyframe on requested frame found\n"
                + "error: D4_med_matrix delete: no stored frames found", out());
    }

    @Test
    public void clearLeavesNothingStored() {
        storeThree();
        object.clear();
        assertEquals(EMPTY, frame(20));
    }

    @Test
    public void readBringsBackWhatWriteKept() {
        storeThree();
        object.write("take");
        assertEquals("outlet 4: write 1", out());
        object.clear();
        object.read("take");
        String path = folder.getRoot() + "/take/";
        assertEquals("outlet 3: set " + path + "\noutlet 4: read 1", out());
        assertEquals(4, new File(path).list().length);
        assertEquals(AT_5, frame(5));
        assertEquals(AT_15, frame(15));
        assertEquals(AT_20, frame(20));
    }

    @Test
    public void writeAndReadRefuseWhatTheyCannotDo() {
        object.write("take");
        store(0, 10, 1);
        object.write("take");
        // The first write fails with nothing stored; the second succeeds once a keyframe exists.
        assertEquals("error: D4_med_matrix write: no stored frames found\noutlet 4: write 1", out());
        object.write("take");
        assertTrue(out().startsWith("error: D4_med_matrix write: warning, overwriting existing folder"));
        object.write("take");
        assertEquals("outlet 4: write 1", out());
        object.read("");
        assertEquals("error: D4_med_matrix read: please indicate session name", out());
        object.read("none");
        // Reading a missing session reports the session.txt path it looked for.
        assertTrue(out().endsWith("error: D4_med_matrix read: no session file found with the name "
                + folder.getRoot() + "/none/session.txt"));
    }
}
