package com.borland.jbuilder.unittest;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Exception for test creation
 */
public class TestCreateException extends Exception {
    /**
     * Overrides getCause with this field. The one-argument constructor leaves it null.
     */
    private Throwable cause = null;
    public Throwable getCause(){
        return cause;
    }

    /**
     * Prints the stack trace, followed by the cause's, to the print writer.
     * @param writer A Print writer to use to display the stack trace.
     */
    public void printStackTrace (PrintWriter writer){
        // The cause's trace is printed after this exception's own trace. Both overloads do the
        // same.
        super.printStackTrace(writer);
        if (cause!=null) {
            cause.printStackTrace(writer);
        }
    }

    /**
     * Prints the stack trace, followed by the cause's, to the print stream.
     * @param stream A print stream to use to display the stack trace.
     */
    public void printStackTrace (PrintStream stream) {
        super.printStackTrace(stream);
        if (cause!=null) {
            cause.printStackTrace(stream);
        }
    }

    /**
     * New TestCreateException with specified cause and additional information
     */
    public TestCreateException(String message,Throwable cause)  {
        super(message);
        this.cause=cause;
    }

    /**
     * New TestCreateException
     */
    public TestCreateException(String message) {
        super(message);
    }
}
