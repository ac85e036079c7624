/*
 * Each test starts from a unique file name with no file behind it. A recorder set to that name
 * writes the file the first time, and a recorder set to the same name later compares against it.
 * The tests show that a text mismatch fails with the line, the column and both lines, and that
 * objects are recorded and compared too. Output left unread at stop, or written past the
 * recording, fails with _NoMoreOutput.
 */
package com.borland.jbuilder.unittest;

import java.io.File;
import java.io.PrintWriter;

import junit.framework.AssertionFailedError;
import junit.framework.TestCase;

/**
 * Records output with TestRecorder in UPDATE mode, then compares later output against it.
 */
public class TestTestRecorder extends TestCase {

    private File file;

    public TestTestRecorder(String name) {
        super(name);
    }

    protected void setUp() throws Exception {
        // Deleting the new temp file leaves a unique name with no file, so the first recorder
        // records.
        file = File.createTempFile("recorder", ".out");
        file.delete();
    }

    protected void tearDown() {
        file.delete();
    }

    public void testRecordsThenComparesWrittenOutput() {
        write("first line", "second line");
        assertTrue(file.exists());
        // The same lines match the recorded file, so no failure is raised.
        write("first line", "second line");
        try {
            write("first line", "changed line");
        }
        catch (AssertionFailedError expected) {
            assertTrue(expected.getMessage().startsWith(Res._OutputMismatch));
            return;
        }
        fail("changed output passed the comparison");
    }

    public void testMismatchesAreLocated() {
        TestRecorder recorder = recorder();
        recorder.print("ab\ncd");
        recorder.recordObject(Integer.valueOf(3));
        recorder.stop();

        recorder = recorder();
        try {
            recorder.print("ab\nce");
            fail("changed text passed the comparison");
        }
        catch (AssertionFailedError expected) {
            assertEquals(Res._OutputMismatch + Res._Line + "2," + Res._Column + "1)" + Res._ExpectedLine + "cd" + Res._ActualLine + "ce", expected.getMessage());
        }
        try {
            recorder.compareObject(Integer.valueOf(4));
            fail("changed object passed the comparison");
        }
        catch (AssertionFailedError expected) {
            // The message gives the recorded value 3, not the actual 4.
            assertEquals(Res._ObjectMismatch + Res._ExpectedObject + "3\"", expected.getMessage());
        }

        recorder = recorder();
        recorder.print("ab\ncd");
        try {
            // After matching text, a fresh recorder comparing null with the recorded 3 fails with
            // the same message.
            recorder.compareObject(null);
            fail("null passed the comparison with a recorded object");
        }
        catch (AssertionFailedError expected) {
            assertEquals(Res._ObjectMismatch + Res._ExpectedObject + "3\"", expected.getMessage());
        }
    }

    public void testUpdateModeAppliesAgainToTheNextFile() {
        TestRecorder recorder = recorder();
        recorder.print("one");
        recorder.stop();
        File other = new File(file.getPath() + ".other");
        // Setting a new file keeps UPDATE mode, so the next print is recorded into that file,
        // which the delete below confirms exists.
        recorder.setOutputFile(other.getPath());
        assertEquals(TestRecorder.UPDATE, recorder.getMode());
        recorder.print("one");
        recorder.stop();
        assertTrue(other.delete());
    }

    public void testStopReportsRecordedOutputLeftUnread() {
        TestRecorder recorder = recorder();
        recorder.print("one");
        recorder.print("two");
        recorder.print("three");
        recorder.stop();

        recorder = recorder();
        recorder.print("one");
        recorder.print("two");
        try {
            recorder.stop();
            fail("stop passed with recorded output left unread");
        }
        catch (AssertionFailedError expected) {
            assertTrue(expected.getMessage().indexOf(Res._NoMoreOutput) != -1);
        }

        recorder = recorder();
        recorder.print("one");
        recorder.print("two");
        recorder.print("three");
        // All three recorded prints have been matched, so no expected string remains.
        assertNull(recorder.getExpectedString());
        try {
            recorder.print("four");
            fail("output beyond the recorded output passed");
        }
        catch (AssertionFailedError expected) {
            assertTrue(expected.getMessage().indexOf(Res._NoMoreOutput) != -1);
        }
        recorder.stop();
    }

    /** Writes the lines through the recorder as a Writer, as console output would be. */
    private void write(String first, String second) {
        TestRecorder recorder = recorder();
        // The recorder is used as a Writer; flush comes before stop so the buffered text reaches
        // it.
        PrintWriter writer = new PrintWriter(recorder);
        writer.println(first);
        writer.println(second);
        writer.flush();
        recorder.stop();
    }

    private TestRecorder recorder() {
        TestRecorder recorder = new TestRecorder();
        // Each call makes a new recorder on the same file, so it records or compares depending on
        // whether an earlier recorder has already written the file.
        recorder.setOutputFile(file.getPath());
        return recorder;
    }
}
