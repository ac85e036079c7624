package com.borland.jbuilder.unittest;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Writer;

import javax.swing.JOptionPane;

import junit.framework.Assert;

/**
 * This class implements recording and comparison of streamed object.
 * The recording/comparison process is done through the methods
 * <b>compareObject</b> and <b>recordObject</b>.
 * It is a <code>Writer</code>, so it can be directly used as a
 * <code>STDERR</code> or <code>STDOUT</code> replacement for
 * unit tests that check console output.
 *
 */
public class TestRecorder extends Writer {
    /**
     * Object stream used to compare streamed String to the expected result.
     */
    private transient ObjectInputStream input;
    /**
     * Object stream used to record output String.
     */
    private transient ObjectOutputStream output;
    /**
     * Flag indicating the test recorder is in fact opened.
     * This is set when the recorder file is opened and
     * reset when recording stops. This flag is used
     * to perform lazy opening of file.
     */
    private transient boolean open;
    /**
     * Output file corresponding to outputFile name.
     * This is used to check if the recorder must create
     * or simply retrieve serialized objects.
     */
    private transient File file;

    /**
     * This field is a flag indicating to application that
     * no more outputs are to be recorded.
     */
    private transient boolean stopped;

    /**
     * name of the stream file to be read.
     */
    private String outputFile;
    /**
     * Flag indicating if you want to display informative error message
     */
    private boolean verbose;


    /**
     * If set, every String sent to be printed is
     * echoed on the standard output.
     */
    private boolean echo;
    /**
     * Mode in which the recorder works. See <code>setMode</code>
     * for possible values and effects.
     */
    private int mode = UPDATE;


    /**
     * Gives the current object which has just been loaded from the file
     * and has yet to be compared with the newly-generated result.
     * It is set by getExpectedObject() and consumed by the next comparison.
     *
     */
    private transient Object expectedObject;

    /**
     * Set when ensureOpen replaced the <code>UPDATE</code> mode, so that stop restores it
     * and the next file is again recorded or compared according to whether it exists.
     */
    private transient boolean update;

    /**
     * Mode value indicating the TestRecorder compares output to the
     * stored objects when the output file exists, and records it otherwise.
     *
     * @see #setMode
     * @see #getMode
     * @see #compareObject
     * @see #recordObject
     * @see #RECORD
     * @see #COMPARE
     */
    public static final int UPDATE = 3;
    /**
     * Mode value indicating the TestRecorder must compare next Output to
     * the next stored object or String
     *
     * @see #setMode
     * @see #getMode
     * @see #compareObject
     * @see #recordObject
     */
    public static final int COMPARE = 2;

    /**
     * Mode value indicating the TestRecorder must record Output
     * in the log file. A previous file is overwritten.
     *
     * @see #setMode
     * @see #getMode
     * @see #compareObject
     * @see #recordObject
     */
    public static final int RECORD = 1;

    /**
     * Mode value indicating the TestRecorder recording and storage
     * is off.
     *
     * @see #setMode
     * @see #getMode
     * @see #compareObject
     * @see #recordObject
     */
    public static final int OFF = 0;

    /**
     * TestRecorder Constructor.
     * This just initialize fields.
     */
    public TestRecorder() {
        super();
        this.echo = false;
        this.verbose = true;
        this.outputFile = "<undefined>";
        this.open = false;
        // The recorder starts stopped. The first print or recordObject starts it, and the file is
        // opened lazily.
        this.stopped = true;
        this.output = null;
        this.input = null;
        this.file = null;
        this.expectedObject=null;
    }


    //------------------------------------------------------------------------
    // Utility static method
    //-----------------------------------------------------------------------
    /**
     * Computes the log file name for a test.
     * The package of the object's class becomes a directory hierarchy
     * under the given path (which is created), and the short class name
     * is used as file name.
     *
     * @return The log file name.
     * @param full Base directory path
     * @param testcase An object whose class is used for name generation.
     */
    public static String constructFilename(String full, Object testcase) {
        // For full "logs/" and a class com.acme.FooTest, this creates logs/com/acme and returns
        // "logs/com/acme/FooTest".
        String cname=testcase.getClass().getName();
        String pname=getPackageName(cname);
        // First, we create the directory structure
        if (full.lastIndexOf("/")==full.length()-1) {
            full=full.substring(0,full.length()-1);
        }
        full+='/'+pname.replace('.','/');
        File mk=new File(full);
        mk.mkdirs();
        cname=getClassName(cname);
        return full+'/'+cname;
    }

    /**
     * Returns the class name without its package.
     *
     * @param name A full class name.
     * @return The part after the last dot, or the whole name if there is none.
     */
    public static String getClassName(String name) {
        int pos=name.lastIndexOf('.');
        return pos==-1?name:name.substring(pos+1);
    }

    /**
     * Returns the package name contained in the classname.
     *
     * @param name A string containing a full class name.
     * @return The part before the last dot, or "" if there is none.
     */
    public static String getPackageName(String name) {
        int pos=name.lastIndexOf('.');
        return pos==-1?"":name.substring(0,pos);
    }


    // Setter getter methods
    /**
     * Returns the name of the file used for recording or comparison
     */
    public String getOutputFile() {
        return this.outputFile;
    }

    public void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }

    public boolean getVerbose() {
        return this.verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public boolean getEcho() {
        return this.echo;
    }

    public void setEcho(boolean echo) {
        this.echo = echo;
    }

    public int getMode() {
        return this.mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Returns false only when the file cannot be opened. Output beyond the recorded entries fails;
     * other stream errors are printed and still return true. Assert.fail throws an Error, which
     * escapes the catch.
     */
    public boolean recordObject(Object object){
        /* Check if we are stopped or closed
        */
        if (stopped) {
            start();
        }

        /* Open the write stream stream if necessary
        */
        if (!ensureOpen()) {
            return false;
        }

        try {
            switch (mode) {
                case (RECORD) :
                    { /* Simply write it into the output stream.
                      */
                        output.writeObject(object);
                        break;
                    }
                case (COMPARE) :
                    { /* Try compare the received object to the next from the file.
                      */
                        Object expected;

                        // An object peeked by getExpectedObject is consumed first, so peeking does
                        // not skip an entry.
                        if (expectedObject!=null) {
                            expected=expectedObject;
                            expectedObject=null;
                        }
                        else {
                            expected=input.readObject();
                        }
                        // A stored null matches only a null actual object.
                        if (expected==null) {
                            if (object!=null) {
                                reportStringMismatch("null",object.toString());
                            }
                        }
                        else if(!expected.equals(object) ) {
                            reportObjectMismatch(expected, object);
                        }
                        break;
                    }

                // Reached only when the mode was changed after the file was opened, since
                // ensureOpen replaces UPDATE and returns false for OFF.
                default: {
                        if(verbose) {
                            System.err.println("Can't happen!");
                        }
                        break;
                    }
            }
        } catch ( EOFException e ) {
            reportObjectMismatch(Res._NoMoreOutput, object);
        } catch ( Exception e ) {
            System.err.println(e);
        }
        return true;
    }

    /**
     * COMPARE is forced for this one call. Streams opened during the call stay in use after the
     * previous mode is restored.
     */
    public boolean compareObject(Object object){
        int mode=this.getMode();
        setMode(COMPARE);
        boolean result=recordObject(object);
        setMode(mode);
        return result;
    }

    /**
     * The text and the newline are stored as two separate entries. Output recorded with println
     * has to be compared with the same split.
     */
    public boolean println(String arg) {
        if (!print(arg)) {
            return false;
        }
        return print("\n");
    }

    public boolean print(String arg) {
        /* Check if we echo outputs
        */
        if (echo) {
            // Echo always adds a newline, even for print.
            System.out.println(arg);
        }

        /* Check if we are stopped or closed
        */
        if (stopped) {
            start();
        }

        /* Open the write stream stream if necessary
        */
        if (!ensureOpen()) {
            return false;
        }

        try {
            switch (mode) {
                case (RECORD) :
                    { /* Simply write it into the output stream.
                      */
                        output.writeObject(arg);
                        break;
                    }
                case (COMPARE) :
                    { /* Try compare the received String to the next from the file.
                      */
                        String expected;
                        if (expectedObject!=null) {
                            expected=(String)expectedObject;
                            expectedObject=null;
                        }
                        else {
                            expected=(String)input.readObject();
                        }
                        if(expected==null ? arg!=null : !expected.equals(arg) ) {
                            reportStringMismatch(expected, arg);
                        }
                        break;
                    }

                default: {
                        if(verbose) {
                            System.err.println("Can't happen!");
                        }
                        break;
                    }
            }
        } catch ( EOFException e ) {
            reportStringMismatch(Res._NoMoreOutput, arg);
        } catch ( Exception e ) {
            System.err.println(e);
        }
        return true;
    }


    public String getExpectedString(){
        Object result=getExpectedObject();
        return result==null?null:result.toString();
    }

    /**
     * A stopped recorder returns null here; this method does not start it. The peeked object is
     * kept until the next print or recordObject consumes it.
     */
    public Object getExpectedObject(){
        if (!ensureOpen()) {
            return null;
        }

        // In RECORD mode there is no input stream to peek from.
        if (input==null) {
            System.err.println(Res._NoExpectedOutput);
            return null;
        }

        try {
            if (expectedObject==null) {
                expectedObject=input.readObject();
            }
        }
        catch(Exception e) {
            return null;
        }
        return expectedObject;
    }

    private void reportStringMismatch(String expected, String actual) {
        String message=Res._OutputMismatch;
        if(verbose) {
            message+=buildStringDiff(expected, actual);
        }
        Assert.fail(message);
    }

    /**
     * Example: expected "ab\ncd" and actual "ab\nce". The loop stops at i=4, and the last matching
     * newline gives offset 3 and numSec 1. That is line 2, zero-based column 1, followed by the
     * lines "cd" and "ce".
     */
    private String buildStringDiff(String expected,String actual) {
        if (expected==null || actual==null) {
            return Res._Expected+expected+Res._ButWas+actual+"\"";
        }

        StringBuffer buffer=new StringBuffer();

        //Get position of first mismatch.
        int i=0;
        int offset=0;
        int numSec=0;
        while (i<expected.length()
            && i<actual.length()
            && expected.charAt(i) == actual.charAt(i)) {
            // Only newlines in the common prefix count, so offset is the start of the line holding
            // the first difference in both strings.
            if (expected.charAt(i) == '\n') {
                offset=i+1;
                numSec++;
            }
            i++;
        }

        buffer.append(Res._Line+(numSec+1)+","+Res._Column+(i-offset)+")");

        //Fill expected infos
        String string=expected.substring(offset);
        int index=string.indexOf("\n");
        if (index!=-1) {
            string=string.substring(0,index);
        }
        buffer.append(Res._ExpectedLine+string);

        //Fill actual infos
        string=actual.substring(offset);
        index=string.indexOf("\n");
        if (index!=-1) {
            string=string.substring(0,index);
        }
        buffer.append(Res._ActualLine+string);
        return buffer.toString();
    }

    private void reportObjectMismatch(Object expected, Object actual) {
        String message=Res._ObjectMismatch;
        if(verbose) {
            // The expected value goes into the failure message. The actual value is printed to
            // stderr only.
            message+=Res._ExpectedObject+expected.toString()+"\"";
            System.err.println(Res._ActualObject+actual+"\"");
        }
        Assert.fail(message);
    }


    /**
     * Opens the recorder file if not already open.
     * In <code>UPDATE</code> mode, switches to <code>COMPARE</code> when the
     * file exists and to <code>RECORD</code> otherwise. In <code>COMPARE</code>
     * mode a missing file is reported in a dialog.
     *
     * @return true if the recorder is open, false if not
     */

    private boolean ensureOpen() {
         /* Are we stopped ?
        */
        if (stopped) {
            // A stopped recorder never opens, so callers start it first.
            return false;
        }
        /* Are we allready open ?
        */
        if (open) {
            return true;
        }

        try {
            file = new File(outputFile);

            /* Check for intelligent mode only in update mode.
             */
            if (mode == UPDATE) {
                update = true;
                if ( file.exists() ) {
                    mode = COMPARE;
                } else {
                    mode = RECORD;
                }
            }

            switch (mode) {
                case (RECORD) :
                    {
                        // FileOutputStream truncates an existing file.
                        output=new ObjectOutputStream(new FileOutputStream(file) );
                        open=true;
                        break;
                    }

                case (COMPARE) :
                    {
                        if ( !file.exists()) {
                            // Reached only when COMPARE was set explicitly. A modal dialog is
                            // shown and nothing is opened.
                            JOptionPane.showMessageDialog(null,
                                        Res._RecorderFile+outputFile+Res._FileDoesNotExist,
                                        Res._TestRecorder,
                                        JOptionPane.ERROR_MESSAGE);
                            return false;
                        }
                        FileInputStream stream=new FileInputStream(file);
                        try {
                            input =new ObjectInputStream(stream);
                        }
                        catch (IOException e) {
                            // An empty or damaged file has no stream header.
                            stream.close();
                            throw e;
                        }
                        open=true;
                        break;
                    }

                default:
                    break;
            }
        } catch (Exception e) {
            // open stays false after a failure, so the next call tries again.
            System.err.println(e);
        }
        return this.open;
    }



    //------------------------------------------------------------------------
    // Methods implementing Writer
    //-----------------------------------------------------------------------

    public void write( char[] cbuf, int off, int len)
    throws IOException {
        // The slice is copied so that exactly len chars are printed. Each write call becomes one
        // entry, so a comparison depends on how the caller chunks its writes.
        char[] cbuf2 = new char[ len ];

        System.arraycopy( cbuf, off, cbuf2, 0, len );

        print( new String(cbuf2) );
    }

    /**
     * Flush has no effect
     */
    public void flush()
    throws IOException {
        // does not need flush.
    }

    /**
     * Close the stream.
     */
    public void close()
    throws IOException {
        // Input is closed before stop, so a close never reports unread expected entries.
        if ( input != null ) {
            input.close();
            input = null;
        }
        stop();
    }

    /**
     * Stops the recorder: reports a mismatch if expected output remains
     * unread, closes the currently opened input/output streams and marks
     * the recorder as stopped.
     */
    public void stop() {
        try {
            if (input!=null) {
                // An entry left to read means fewer entries were produced than recorded. It is
                // reported as missing output; EOFException means nothing is left.
                try {
                    reportStringMismatch(String.valueOf(input.readObject()),Res._NoMoreOutput);
                }
                catch (EOFException eof) {
                }
                finally {
                    input.close();
                    input=null;
                }
            }
            if (output!=null) {
                output.close();
                output=null;
            }
        }
        catch(Exception e) {
            System.err.println(e);
        }
        finally {
            // The recorder is stopped even when unread output was reported.
            this.open=false;
            stopped=true;
            if (update) {
                mode=UPDATE;
                update=false;
            }
        }
    }

    /**
     * Only clears the stopped flag. The file opens at the next output.
     */
    public void start() {
        stopped=false;
    }
}
