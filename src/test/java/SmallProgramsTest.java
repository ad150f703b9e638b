/*
 * Checks three small programs from the outside. Test's two encoders must give the same escaped
 * text, and ObjTest's byte counts are looked for in its captured System.out. GTest is either
 * painted into an image whose pixels are read back, or fed empty input so its prompts can be
 * counted. printedBy swaps System.out for a buffer around a run and puts the old stream back even
 * when the run throws.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;

/**
 * Test, ObjTest and GTest.
 */
public class SmallProgramsTest {

    @org.junit.Test
    public void testKeepsSwedishLettersRawAndEscapesTheRest() {
        String text = "puffo&miffo\u00c5\u00c4\u00d6%&\u00e5\u00e4\u00f6 miffo";
        // Each '&' becomes %26, '%' becomes %25 and the space '+', while the six Swedish letters
        // stay as they are.
        String expected = "puffo%26miffo\u00c5\u00c4\u00d6%25%26\u00e5\u00e4\u00f6+miffo";
        assertEquals(expected, Test.encode(text));
        assertEquals(expected, Test.SemiURLEncoder.encode(text));
    }

    @org.junit.Test
    public void objTestPrintsTheBytesOfEachPhase() throws Exception {
        String text = printedBy(() -> ObjTest.main(new String[0]));
        assertTrue(text, text.contains("\tinit: wrote 4\n"));
        // ten new Integers, then the same ten again as back-references of five bytes each
        assertTrue(text, text.contains("\twrote 167 bytes\n"));
        assertTrue(text, text.contains("\twrote 50 bytes\n"));
    }

    @org.junit.Test
    public void gTestPlotsTheLine() throws Exception {
        // A pipe that is never written makes reads of System.in block rather than end while GTest
        // is built and painted.
        System.setIn(new PipedInputStream(new PipedOutputStream()));
        GTest plot = new GTest();
        plot.setBackground(Color.black);
        plot.setSize(700, 700);
        plot.k = 0.5;
        plot.setM(10);
        BufferedImage image = new BufferedImage(700, 700, BufferedImage.TYPE_INT_RGB);
        plot.paint(image.getGraphics());
        // Pixel (3, 12) is drawn and the one just above it is not; (699, 360) checks the far right
        // column.
        assertEquals(Color.white.getRGB(), image.getRGB(3, 12));
        assertEquals(Color.black.getRGB(), image.getRGB(3, 11));
        assertEquals(Color.white.getRGB(), image.getRGB(700 - 1, 360));
    }

    @org.junit.Test
    public void gTestStopsAskingOnceItsInputEnds() throws Exception {
        String text = printedBy(() -> {
            System.setIn(new ByteArrayInputStream(new byte[0]));
            new GTest();
            // The sleep stays inside the run so that what GTest prints while it reads lands in the
            // buffer before System.out is restored.
            Thread.sleep(500);
        });
        // The limit -1 keeps a trailing empty piece, so the piece count minus one counts every
        // "var? ", which must appear exactly once.
        assertEquals(1, text.split("var\\? ", -1).length - 1);
    }

    interface Program {
        void run() throws Exception;
    }

    /** What the program prints on System.out while it runs. */
    static String printedBy(Program program) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            program.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }
}
