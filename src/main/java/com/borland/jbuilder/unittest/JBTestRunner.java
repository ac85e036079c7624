/*
 * Runs one JUnit 3 test, either a suite or a test case, and writes its structure and progress as
 * XML to standard output or to a socket. main parses the -socket and -selected options, then calls
 * either initiateTest or importFile. initiateTest writes the XML header and builds the Test, from
 * a static suite() method if there is one or else by reflection. It then records the selected
 * className:methodName keys, writes the test hierarchy and runs the test with this object as the
 * TestListener. Listener callbacks go to the inner JUnitTestReporter, which looks up the ids it
 * assigned while writing the hierarchy, so the hierarchy must be written before run.
 */
package com.borland.jbuilder.unittest;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;

import junit.framework.AssertionFailedError;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestListener;
import junit.framework.TestResult;
import junit.framework.TestSuite;

/**
 * Executes a TestSuite (or a TestCase) and delivers the results as XML.
 */
public class JBTestRunner implements TestListener {

  /**
   * <code>public static Test suite();</code>
   *
   * If this is provided in a JUnit test case, JUnit should not automatically
   * generate a Test suite for the test case.
   */
  public static final String SUITE_METHOD_NAME = "suite";

  /**
   * Shared message for every way Class.forName can fail in constructTest.
   */
  private static final String ERROR_MESSAGE_CANNOT_LOAD_CLASS = 
    Res._CouldNotLoadTestSuiteClassError;

  private PrintStream writer;
  /**
   * Set only by the addError and addFailure callbacks; main reads it to choose the process exit
   * code.
   */
  private boolean failed = false;
  private Test test;
  private JUnitTestReporter reporter;
  /**
   * Holds "className:methodName" keys. When it is non-empty and the root test is a TestSuite, only
   * the matching cases run.
   */
  private HashSet set = new HashSet();

  public JBTestRunner() {
    this(System.out);
  }
  
  /**
   * Null is rejected here because the reporter would otherwise fail later, on its first print.
   */
  public JBTestRunner(PrintStream writer) {
    if (writer == null)
      throw new NullPointerException();

    this.writer = writer;
    reporter = new JUnitTestReporter(writer);
  }


  /**
   * JUnit calls this for an unexpected exception in a test. It marks the run failed and emits a
   * testerror element holding the stack trace.
   */
  public void addError(Test test, Throwable throwable) {
    failed = true;
    reporter.reportTestError(test, throwable);
  }

  /**
   * JUnit calls this for a failed assertion. It marks the run failed and emits a testfailure
   * element.
   */
  public void addFailure(Test test, AssertionFailedError error) {
    failed = true;
    reporter.reportTestFailure(test, error);
  }

  /**
   * Emits a teststart element with the id that was given to this test while the hierarchy was
   * written.
   */
  public void startTest(Test test) {
    reporter.reportTestStart(test);
  }

  public void endTest(Test test) {
    reporter.reportTestEnd(test);
  }

  public void reportTestCreateException(TestCreateException e) {
    reporter.reportTestCreateException(e);
  }

  /** 
   * Construct a Test object based on the given fully qualified class name.
   * An existence of <code>public static Test suite();</code> is checked.
   */
  public static Test constructTest(String fullClassName) throws TestCreateException {
    Test test = null;

    Class testClass = null;
    try {
      // forName also runs static initializers, so an initializer failure arrives as
      // ExceptionInInitializerError and is unwrapped to its cause.
      testClass = Class.forName(fullClassName);
    }
    catch (ExceptionInInitializerError e) {
      throw new TestCreateException(ERROR_MESSAGE_CANNOT_LOAD_CLASS, e.getException());
    }
    catch (Throwable t) {
      // Covers ClassNotFoundException, linkage errors and any other failure to load the class.
      throw new TestCreateException(ERROR_MESSAGE_CANNOT_LOAD_CLASS, t);
    }

    // Invoke <code>public static Test suite()</code> if it exists
    Method suiteMethod = assertSuiteMethod(testClass);
    // A null method means the class has no public no-arg suite(), so creation falls through to the
    // reflective TestSuite below.
    if (suiteMethod != null) {
      try {
        // Creates the TestCase suite if a suitable suite() is defined
        test = (Test) suiteMethod.invoke(null); // static method
        
        // A null suite raises a NullPointerException rather than a TestCreateException, so
        // initiateTest reports it through its generic Throwable branch.
        if (test == null)
          throw new NullPointerException(Res._SuiteReturnNullError);
      }
      catch (IllegalAccessException iae) {
        throw new TestCreateException(Res._InvokingSuiteError, iae);
      }
      catch (InvocationTargetException ite) {
        // The target exception is unwrapped so the problem report shows what suite() itself threw.
        throw new TestCreateException(Res._InvokingSuiteError, ite.getTargetException());
      }
    }

    // creates a Test object for TestCases
    if (test == null) {
      // The TestSuite(Class) constructor builds one TestCase for each test method it finds in the
      // class.
      test = new TestSuite(testClass);
    }

    return test;
  }

  // obtains the <code>public static Test suite()</code> method if it exists
  private static Method assertSuiteMethod(Class testClass) throws TestCreateException {
    Method method = null;
    try {
      // getMethod with no parameter types finds only public methods, inherited ones included. A
      // missing suite() throws NoSuchMethodException, which is swallowed below so the method
      // returns null.
      method = testClass.getMethod(SUITE_METHOD_NAME); // this method is public
      int modifiers = method.getModifiers();

      if (!Modifier.isStatic(modifiers)) {
        // A non-static suite() stops test creation here; there is no fallback to reflection.
        throw new TestCreateException(Res._SuiteNoneStaticError + testClass.getName());
      }
      // checks for the return type
      Class returnType = method.getReturnType();
      
      // The suite() method must return a type assignable to Test, or creation fails here.
      if (!Test.class.isAssignableFrom(returnType)) // checks compatibility with junit.framework.Test
        throw new TestCreateException(Res._SuiteShouldReturnAnTestObject);
    }
    catch (NoSuchMethodException e) { // there is no suite() method
    }

    return method;
  }

  public void setTest(String testClassName) throws TestCreateException {
    setTest(constructTest(testClassName));
  }

  public void setTest(Test test) { 
    this.test = test;
    reporter.setTest(test);
  }

  public void writeTestHierarchy() {
    reporter.writeTestHierarchy();
  }

  /**
   * Only the presence of a colon is checked. "com.x.FooTest:testBar" is accepted, while "testBar"
   * throws IllegalArgumentException. Duplicate keys collapse in the set.
   */
  public void addSelectedTest(String testCaseString) {
    int index = testCaseString.indexOf(':');
    if (index == -1) {
      // expected format is className:methodName
      throw new IllegalArgumentException(Res._WrongFormat);
    }

    set.add(testCaseString);
  }

  void run() {
    TestResult result = new TestResult();
    result.addListener(this);

    // Selection applies only when the root test is a TestSuite. A bare TestCase or any other Test
    // runs in full whatever the set holds.
    if ((set.size() > 0) && (test instanceof TestSuite)) {
      checkAndRunTestSuite(test, result);
    }
    else
      test.run(result);
  }

  /**
   * Walks nested suites depth-first. Each TestCase is keyed by its runtime class name and
   * getName(), for example "com.x.FooTest:testBar". Cases not in the set, and tests that are
   * neither suite nor case, get a testskip element instead of running.
   */
  private void checkAndRunTestSuite(Test test, TestResult result) {
    if (test instanceof TestSuite) {
      Enumeration enumeration = ((TestSuite) test).tests();
      while (enumeration.hasMoreElements()) {
        checkAndRunTestSuite((Test) enumeration.nextElement(), result);
      }
    }
    else if (test instanceof TestCase) {
      String testCaseString = test.getClass().getName() + ":" + ((TestCase) test).getName();
      if (set.contains(testCaseString))
        test.run(result);
      else
        reporter.reportTestSkip(test);
    }
    else {
      reporter.reportTestSkip(test);
    }
  }

  public void initiateTest(String fullClassName, String testCaseSet) {
    // The header opens the testrun element, which close() ends on every path, including the error
    // paths below.
    reporter.writeXmlHeader();

    try {
      setTest(fullClassName);

      // createExecutionList
      StringTokenizer tokenizer = new StringTokenizer(testCaseSet, ";");
      while (tokenizer.hasMoreTokens()) {
        addSelectedTest(tokenizer.nextToken());
      }

      // The hierarchy must come before run(), because the listener callbacks look up the ids
      // assigned while it is written.
      writeTestHierarchy();
      run();
    }
    catch (TestCreateException e) {
      reportTestCreateException(e);
    }
    catch (Throwable t) {
      // Any other failure, such as a suite() that returned null or a selection without a colon,
      // is reported as a problem too.
      reportTestCreateException(new TestCreateException(t.getMessage(), t));
      // The stack trace also goes to the standard error stream, separate from the XML output.
      t.printStackTrace();
    }

    reporter.close();
  }

  /**
   * The file's contents are copied into the output unchanged; no XML header or closing testrun tag
   * is added on this path.
   */
  public void importFile(String fileName) throws IOException {

    InputStream fis = new FileInputStream(fileName);
    try {
      reporter.importXmlStream(fis);
    }
    finally {
      fis.close();
    }
  }

  public static void printHelp() {
    String[] helpMessage = {
        Res._Usage, 
        "java [-Djunit.import=importFile] " + JBTestRunner.class.getName(),
        Res._SocketOption,
        Res._SelectedOption,
        Res._SuiteClassName
    };
    for (int i = 0; i < helpMessage.length; i ++)
      System.out.println(helpMessage[i]);
  }

  /**
   * Arguments
   * 1. -socket [host:port] to connect to the message server - optional
   * 2. -selected [the list of test cases to run] separated by a ';' - optional
   * 3. The full class name of the test suite to run
   *
   * or 
   * 
   * the system property junit.import naming a file to import
   *
   * Selected tests are separated by ; while each selected test is of
   * the form full_name_of_the_class:method_name.
   */
  public static void main(String arguments[]) throws IOException {
    Socket socket = null;
    String testCaseSet = "";
    String testSuiteName = null;
    String importFileName = null;

    // Options are read as a flag followed by its value. The first argument that is not an option
    // is taken as the suite name and stops parsing, so anything after it is ignored.
    for (int i = 0; i < arguments.length; i ++) {
      if (arguments[i].equalsIgnoreCase("-socket")) {
        // A flag given as the last argument, with no value after it, prints the help text and
        // exits with status 1.
        i ++;
        if (i >= arguments.length) {
          printHelp();
          System.exit(1);
        }

        socket = loadSocket(arguments[i]);
      }
      else if (arguments[i].equalsIgnoreCase("-selected")) {
        i ++;
        if (i >= arguments.length) {
          printHelp();
          System.exit(1);
        }

        testCaseSet = arguments[i];
      }
      else {
        testSuiteName = arguments[i];
        break;
      }
    }

    // When the junit.import property is set, the file is imported instead of running a test, even
    // if a suite class was named.
    importFileName = System.getProperty("junit.import");

    if ((testSuiteName == null) && (importFileName == null)) {
      printHelp();
      System.exit(1);
    }

    PrintStream printer = null;

    // With a socket, all XML goes to its output stream; otherwise it goes to standard output.
    if (socket != null) {
      printer = new PrintStream(socket.getOutputStream());
    }
    else {
      printer = System.out;
    }

    JBTestRunner runner = new JBTestRunner(printer);

    if (importFileName == null) {
      runner.initiateTest(testSuiteName, testCaseSet);
    }
    else {
      runner.importFile(importFileName);
    }

    if (socket != null) {
      try {
        socket.close();
      } catch (IOException ie) {
        ie.printStackTrace();
      }
    }

    // Exits with 1 when any test reported a failure or an error through the listener callbacks,
    // otherwise with 0. A problem creating the test or an import does not set failed, so those
    // runs exit 0.
    System.exit(runner.failed ? 1 : 0);
  }

  private static Socket loadSocket(String socketInformation) throws IOException {
    // The text is split at the first colon, so "localhost:8888" gives host "localhost" and port
    // 8888. Without a colon, indexOf returns -1 and substring(0, -1) throws
    // StringIndexOutOfBoundsException.
    int index = socketInformation.indexOf(":");
    String host = socketInformation.substring(0, index);
    int port = Integer.parseInt(socketInformation.substring(index + 1));
    return new Socket(host, port);
  }

  // ==============================================================
  // Inner class
  //
  private class JUnitTestReporter {

    // XML elements
    private static final String TAG_TEST_RUN = "testrun";
    private static final String TAG_TEST_HIERARCHY = "testhierarchy";
    private static final String TAG_TEST_SUITE = "testsuite";
    private static final String TAG_TEST_CASE = "testcase";
    private static final String TAG_TEST = "test";
    private static final String TAG_TEST_START = "teststart";
    private static final String TAG_TEST_END = "testend";
    private static final String TAG_TEST_FAILURE = "testfailure";
    private static final String TAG_STACK_TRACE = "stacktrace";
    private static final String TAG_TEST_ERROR = "testerror";
    private static final String TAG_TEST_SKIP = "testskip";
    private static final String TAG_PROBLEM = "problem";

    // instance variables
    private Hashtable hashTable;
    private PrintStream printer;
    private Test test;
    /**
     * Next id to hand out. Ids start at 0 and count up in the depth-first order of the hierarchy.
     */
    private int id = 0;
    /**
     * Scratch buffer shared by the print helpers; each helper empties it after printing.
     */
    private StringBuffer tempBufferForPrinting;

    public JUnitTestReporter(OutputStream outputStream) {
      this(new PrintStream(outputStream));
    }

    public JUnitTestReporter(PrintStream printer) {
      if (printer == null)
        throw new NullPointerException();

      this.printer = printer;
      hashTable = new Hashtable();
      tempBufferForPrinting = new StringBuffer(64);
    }

    /**
     * Copies the stream line by line, re-ending each line with this stream's line separator, and
     * closes the reader when done.
     */
    public void importXmlStream(InputStream is) throws IOException {
      BufferedReader reader = new BufferedReader(new InputStreamReader(is));
      String line = null;
      while ((line = reader.readLine()) != null) {
        printer.println(line);
      }

      reader.close();
    }

    public void setTest(Test test) {
      this.test = test;
    }

    public void writeTestHierarchy() {
      printStartTagBegin(TAG_TEST_HIERARCHY);
      printer.println(">");

      writeTestInformation(1, this.test);

      printCloseTag(TAG_TEST_HIERARCHY);
      printer.flush();
    }

    public void writeXmlHeader() {
      printer.println("<?xml version=\"1.0\"?>");
      printer.println("<" + TAG_TEST_RUN + ">");
    }

    public void close() {
      // The testrun element opened by writeXmlHeader is closed here.
      printer.print("</" + TAG_TEST_RUN + ">");

      // Standard output is left open; only a stream such as a socket's is closed. Nulling printer
      // means any later report call throws NullPointerException.
      if (printer != System.out)
        printer.close();

      printer = null;
    }

    private void writeTestInformation(int indentation, Test test) {
      if (test instanceof TestSuite) {
        writeTestSuiteInformation(indentation, (TestSuite) test);
      }
      else if (test instanceof TestCase) {
        writeTestCaseInformation(indentation, (TestCase) test);
      }
      else {
        writeTestObjectInformation(indentation, test);
      }

      printer.flush();
    }

    private void writeTestSuiteInformation(int indentation, TestSuite suite) {
      printIndentation(indentation);

      // write suite tag
      printStartTagBegin(TAG_TEST_SUITE);
      // The suite's toString supplies its name. A suite with no tests is written as a self-closing
      // element.
      printAttribute("name", suite.toString());
      printAttribute("id", generateId(suite));

      if (suite.testCount() == 0) {
        printer.println("/>");
      }
      else {
        printer.println(">");

        Enumeration enumeration = suite.tests();
        while (enumeration.hasMoreElements()) {
          Test test = (Test) enumeration.nextElement();
          writeTestInformation(indentation + 1, test);
        }

        printIndentation(indentation);
        printer.print("</");
        printer.print(TAG_TEST_SUITE);
        printer.println(">");
      }
    }

    private void writeTestCaseInformation(int indentation, TestCase testCase) {
      printIndentation(indentation);
      printStartTagBegin(TAG_TEST_CASE);
      printAttribute("class", testCase.getClass().getName());
      printAttribute("method", testCase.getName());
      printAttribute("id", generateId(testCase));
      printer.println("/>");
    }

    private void writeTestObjectInformation(int indentation, Test test) {
      printIndentation(indentation);
      printStartTagBegin(TAG_TEST);
      printAttribute("name", test.toString());
      printAttribute("id", generateId(test));
      printAttribute("count", String.valueOf(test.countTestCases()));
      printer.println("/>");
    }

    private String generateId(Test test) {
      // A suite holding two cases, written first, gets "0" and its cases "1" and "2". The
      // Hashtable key is the Test object itself.
      String s = String.valueOf(id ++);
      hashTable.put(test, s);

      return s;
    }

    /**
     * Returns null for a test that was never written in the hierarchy; that null is then appended
     * to the buffer as the text "null".
     */
    private String getId(Test test) {
      return (String) hashTable.get(test);
    }

    public void reportTestStart(Test test) {
      printStartTagBegin(TAG_TEST_START);
      printAttribute("id", getId(test));

      printer.println("/>");
      printer.flush();
    }

    public void reportTestEnd(Test test) {
      printStartTagBegin(TAG_TEST_END);
      printAttribute("id", getId(test));

      printer.println("/>");
      printer.flush();
    }

    public void reportTestFailure(Test test, AssertionFailedError error) {
      printStartTagBegin(TAG_TEST_FAILURE);
      printAttribute("id", getId(test));

      printer.println(">");

      printStackTrace(1, error);
      printCloseTag(TAG_TEST_FAILURE);
      printer.flush();
    }

    public void reportTestError(Test test, Throwable throwable) {
      printStartTagBegin(TAG_TEST_ERROR);
      printAttribute("id", getId(test));

      printer.println(">");

      printStackTrace(1, throwable);
      printCloseTag(TAG_TEST_ERROR);
      printer.flush();
    }

    public void reportTestSkip(Test test) {
      printStartTagBegin(TAG_TEST_SKIP);
      printAttribute("id", getId(test));

      printer.println("/>");
      printer.flush();
    }

    public void reportTestCreateException(TestCreateException e) {
      printIndentation(1);
      printStartTagBegin(TAG_PROBLEM);
      printer.println(">");

      printStackTrace(2, e);

      printIndentation(1);
      printCloseTag(TAG_PROBLEM);

      printer.flush();
    }

    private void printStackTrace(int indent, Throwable throwable) {
      printIndentation(indent);
      printStartTagBegin(TAG_STACK_TRACE);
      // The trace is wrapped in CDATA so that angle brackets and ampersands in exception messages
      // are not read as markup.
      printer.print("><![CDATA[");
      throwable.printStackTrace(printer);
      printer.print("]]>");
      printCloseTag(TAG_STACK_TRACE);
    }

    private void printStartTagBegin(String tag) {
      tempBufferForPrinting.append("<"); 
      tempBufferForPrinting.append(tag);

      printer.print(tempBufferForPrinting.toString());

      // Clearing after each print keeps the shared buffer empty for the next helper call.
      tempBufferForPrinting.delete(0, tempBufferForPrinting.length()); // clears the buffer
    }

    private void printAttribute(String name, String value) {
      tempBufferForPrinting.append(" ");
      tempBufferForPrinting.append(name);
      tempBufferForPrinting.append("=\"");
      // The value is appended as it is, with no escaping of quotes or angle brackets.
      tempBufferForPrinting.append(value);
      tempBufferForPrinting.append("\"");

      printer.print(tempBufferForPrinting.toString());

      tempBufferForPrinting.delete(0, tempBufferForPrinting.length()); // clears the buffer
    }

    private void printCloseTag(String tag) {
      tempBufferForPrinting.append("</"); 
      tempBufferForPrinting.append(tag);
      tempBufferForPrinting.append(">");

      printer.println(tempBufferForPrinting.toString());

      tempBufferForPrinting.delete(0, tempBufferForPrinting.length()); // clears the buffer
    }

    /**
     * Each level of indentation adds two spaces, so depth 2 gives four spaces.
     */
    private void printIndentation(int indentation) {
      for (int i = 0; i < indentation; i ++) {
        printer.print("  ");
      }
    }
  }
}
