/*
 * Tests the runner end to end by starting its main in a separate JVM on the same classpath,
 * capturing standard output as UTF-8 and parsing it as XML. Each test maps the method attribute of
 * every testcase element to its id, then compares the ids carried by the event elements after
 * sorting, so event order does not matter. Other tests cover the socket option, replaying a saved
 * file named by a system property, creation problems reported as problem elements, and the usage
 * text.
 */
package com.borland.jbuilder.unittest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import junit.framework.Test;
import junit.framework.TestCase;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs JBTestRunner's main in a child JVM, as a development tool starts it, and reads the XML.
 */
public class TestJBTestRunner extends TestCase {

    /** The cases that the runner runs: one passes, one fails, one throws. */
    public static class Sample extends TestCase {
        public Sample(String name) {
            super(name);
        }

        public void testPass() {
        }

        public void testFail() {
            fail("expected failure");
        }

        /**
         * Throws rather than calling fail, so the runner reports it as an error and not as a
         * failure; its message is later searched for in the output.
         */
        public void testError() {
            throw new IllegalStateException("expected error");
        }
    }

    /** A class whose suite() is not static. */
    public static class InstanceSuite extends TestCase {
        /**
         * Declared without static, so the runner reports _SuiteNoneStaticError followed by this
         * class name.
         */
        public Test suite() {
            return null;
        }
    }

    /** A class whose suite() returns null. */
    public static class NullSuite extends TestCase {
        public static Test suite() {
            return null;
        }
    }

    /**
     * Set by runMain to the child's whole standard output and its exit status.
     */
    private String output;
    private int exitCode;

    public TestJBTestRunner(String name) {
        super(name);
    }

    public void testRunWritesHierarchyAndEvents() throws Exception {
        runMain(null, Sample.class.getName());
        // One failing case and one erroring case among the three give exit code 1; the
        // selected-case test, which runs only the passing case, expects 0.
        assertEquals(1, exitCode);
        Document document = parse(output);
        Map ids = caseIds(document);
        assertEquals(3, ids.size());
        assertEquals(list(ids.get("testPass"), ids.get("testFail"), ids.get("testError")),
                     sorted(events(document, "teststart")));
        // Every started case must also end, including the failing and erroring ones.
        assertEquals(sorted(events(document, "teststart")), sorted(events(document, "testend")));
        assertEquals(list(ids.get("testFail")), events(document, "testfailure"));
        assertEquals(list(ids.get("testError")), events(document, "testerror"));
        // The exception's message appears in the output, so error details are written and not only
        // the event.
        assertTrue(output.indexOf("expected error") != -1);
    }

    public void testSelectedRunsOnlyTheNamedCase() throws Exception {
        // The selection names testPass only, so the other two cases are written as testskip events
        // and the run exits 0.
        runMain(null, "-selected", Sample.class.getName() + ":testPass", Sample.class.getName());
        assertEquals(0, exitCode);
        Document document = parse(output);
        Map ids = caseIds(document);
        assertEquals(list(ids.get("testPass")), events(document, "teststart"));
        assertEquals(list(ids.get("testError"), ids.get("testFail")),
                     sorted(events(document, "testskip")));
    }

    public void testSocketDeliversTheXml() throws Exception {
        // Port 0 picks a free port, with a backlog of one, bound to loopback; the chosen port is
        // passed to the child.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Accepts one connection and copies everything until the child closes its end; it runs on
        // its own thread so accepting does not block runMain.
        Thread reader = new Thread() {
            public void run() {
                try {
                    Socket socket = server.accept();
                    copy(socket.getInputStream(), received);
                    socket.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        reader.start();
        runMain(null, "-socket", "127.0.0.1:" + server.getLocalPort(), Sample.class.getName());
        // Waits at most ten seconds, so a child that never connects cannot hang the test.
        reader.join(10000);
        server.close();
        // With -socket the XML goes only to the listener, so standard output stays empty.
        assertEquals("", output);
        assertEquals(3, caseIds(parse(received.toString("UTF-8"))).size());
    }

    public void testImportCopiesTheFile() throws Exception {
        File file = File.createTempFile("run", ".xml");
        file.deleteOnExit();
        String saved = "<?xml version=\"1.0\"?>\n<testrun>\n</testrun>\n";
        FileWriter writer = new FileWriter(file);
        writer.write(saved);
        writer.close();
        // The property comes before the class name, so it is a JVM option; the saved file is
        // expected on standard output unchanged, with exit 0 and no results from the named suite.
        runMain("-Djunit.import=" + file.getPath(), Sample.class.getName());
        assertEquals(0, exitCode);
        assertEquals(saved, output);
    }

    public void testCreationProblemsAreReported() throws Exception {
        assertProblem("no.such.SuiteClass", Res._CouldNotLoadTestSuiteClassError);
        assertProblem(InstanceSuite.class.getName(), Res._SuiteNoneStaticError + InstanceSuite.class.getName());
        assertProblem(NullSuite.class.getName(), Res._SuiteReturnNullError);
    }

    public void testNoArgumentPrintsTheUsage() throws Exception {
        runMain(null);
        assertEquals(1, exitCode);
        assertTrue(output.startsWith(Res._Usage));
        assertTrue(output.indexOf("java [-Djunit.import=importFile] " + JBTestRunner.class.getName()) != -1);
    }

    private void assertProblem(String className, String message) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Calls initiateTest in this JVM instead of main, so the problem elements can be read from
        // the captured stream.
        new JBTestRunner(new PrintStream(bytes, true, "UTF-8")).initiateTest(className, "");
        NodeList problems = parse(bytes.toString("UTF-8")).getElementsByTagName("problem");
        assertEquals(1, problems.getLength());
        // Checks containment rather than equality, since the problem text may hold more than the
        // message.
        assertTrue(problems.item(0).getTextContent().indexOf(message) != -1);
    }

    private void runMain(String property, String... arguments) throws Exception {
        List command = new ArrayList();
        // Uses the java launcher and classpath of the running JVM, so the child finds the same
        // classes, test classes included.
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        if (property != null) {
            command.add(property);
        }
        command.add(JBTestRunner.class.getName());
        for (int i = 0; i < arguments.length; i++) {
            command.add(arguments[i]);
        }
        Process process = new ProcessBuilder(command).start();
        // Closes the child's standard input at once, so any read by the child sees end of input.
        process.getOutputStream().close();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads standard output to its end before calling waitFor, so the child never blocks on a
        // full pipe while the test waits for it to exit.
        copy(process.getInputStream(), bytes);
        exitCode = process.waitFor();
        output = bytes.toString("UTF-8");
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) throws Exception {
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
    }

    private static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    /** Maps each method name of the hierarchy to its id. */
    private static Map caseIds(Document document) {
        Map ids = new HashMap();
        NodeList cases = document.getElementsByTagName("testcase");
        for (int i = 0; i < cases.getLength(); i++) {
            Element element = (Element) cases.item(i);
            // If method names repeat, the last id wins.
            ids.put(element.getAttribute("method"), element.getAttribute("id"));
        }
        return ids;
    }

    /** The ids of the events of one kind, in the order they were written. */
    private static List events(Document document, String tag) {
        List ids = new ArrayList();
        NodeList events = document.getElementsByTagName(tag);
        for (int i = 0; i < events.getLength(); i++) {
            ids.add(((Element) events.item(i)).getAttribute("id"));
        }
        return ids;
    }

    private static List list(Object... values) {
        // Sorted so that it can be compared with the sorted event lists.
        return sorted(Arrays.asList(values));
    }

    private static List sorted(List values) {
        List copy = new ArrayList(values);
        Collections.sort(copy);
        return copy;
    }
}
