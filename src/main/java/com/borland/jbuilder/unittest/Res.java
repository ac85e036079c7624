/*
 * String constants hold the message, label and usage texts that the runner, the package suite
 * builder, the JDBC fixture and the output recorder print or report, grouped by the class that
 * uses them. The tests build whole expected messages from these pieces, so changing one text also
 * changes what those tests expect.
 */
package com.borland.jbuilder.unittest;

/**
 * The texts of the messages that the classes of this package print or report.
 * None holds a quote, an ampersand or a less-than sign, since some of them are
 * written unescaped into XML attribute values.
 */
public class Res {

    // JBTestRunner
    public static final String _CouldNotLoadTestSuiteClassError = "Could not load the test suite class";
    public static final String _SuiteReturnNullError = "The suite() method returned null";
    public static final String _InvokingSuiteError = "Error while invoking the suite() method";
    /**
     * Ends with a space because the class name is appended directly; the runner test expects this
     * text followed by the class name.
     */
    public static final String _SuiteNoneStaticError = "The suite() method is not static in class ";
    public static final String _SuiteShouldReturnAnTestObject = "The suite() method must return a junit.framework.Test";
    public static final String _WrongFormat = "A selected test must have the form className:methodName";
    public static final String _Usage = "Usage:";
    /**
     * The option lines are padded so that their descriptions start in the same column under the
     * usage line.
     */
    public static final String _SocketOption = "  [-socket host:port]           writes the results to the listener at host:port";
    public static final String _SelectedOption = "  [-selected class:method;...]  runs only the listed test cases";
    public static final String _SuiteClassName = "  suiteClassName                the test case or suite class to run";

    // PackageTestSuite
    public static final String _Error = "Error";
    public static final String _DirectoryNotFound = "Directory not found";
    public static final String _AllTests = "All tests";
    public static final String _DefaultPackage = "Default package";
    public static final String _CouldnotLoadClass = "Could not load class: ";
    public static final String _ErrorLoadingClass = "Error while loading class: ";

    // JdbcFixture
    public static final String _Checktobe = "Check that the JDBC driver class is on the classpath.";
    public static final String _JF_Didyou = "Did you set the driver, url, username and password of the JdbcFixture?";
    public static final String _JF_CantFind = "JdbcFixture cannot find the SQL file ";

    // TestRecorder
    public static final String _OutputMismatch = "The output does not match the recorded output";
    public static final String _ObjectMismatch = "The object does not match the recorded object";
    public static final String _Expected = ": expected ";
    public static final String _ButWas = " but was ";
    public static final String _Line = " (line ";
    public static final String _Column = " column ";
    /**
     * Starts with a newline so the expected and actual lines print one under the other; both
     * labels are ten characters long, so the two texts line up.
     */
    public static final String _ExpectedLine = "\nexpected: ";
    public static final String _ActualLine = "\nactual:   ";
    public static final String _ExpectedObject = ": expected ";
    public static final String _ActualObject = "TestRecorder: actual object ";
    public static final String _NoExpectedOutput = "TestRecorder is recording: there is no expected output to read";
    public static final String _RecorderFile = "The recorder file ";
    public static final String _FileDoesNotExist = " does not exist: nothing to compare against.";
    public static final String _TestRecorder = "TestRecorder";
    /**
     * The recorder tests look for this text in the failure raised when recorded output is left
     * unread at stop, or when output goes past what was recorded.
     */
    public static final String _NoMoreOutput = "[no more output]";
}
