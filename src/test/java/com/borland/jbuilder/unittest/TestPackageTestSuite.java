/*
 * Each test builds a temporary source tree of empty files under com/borland/jbuilder/unittest,
 * points the suite builder at it through system properties, and checks which class names the built
 * suite holds. The tree holds a directory named like a test source, two files starting with Test,
 * and one that does not. tearDown removes every property the tests set and deletes the tree, so
 * one test's settings never reach the next.
 */
package com.borland.jbuilder.unittest;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestFailure;
import junit.framework.TestResult;
import junit.framework.TestSuite;

/**
 * Builds suites with PackageTestSuite.suite() over a source root made for each test. The file
 * names stand for this package's test classes; only their names matter.
 */
public class TestPackageTestSuite extends TestCase {

    private File root;

    public TestPackageTestSuite(String name) {
        super(name);
    }

    protected void setUp() throws Exception {
        // Creating a temp file and deleting it reserves a unique name that is then used as a
        // directory.
        root = File.createTempFile("sources", "");
        root.delete();
        File sources = new File(root, "com/borland/jbuilder/unittest");
        // mkdirs creates the package directories and also TestDirectory.java as a directory, which
        // the suite must not take as a source.
        new File(sources, "TestDirectory.java").mkdirs();
        String[] names = {"TestJdbcFixture.java", "TestTestRecorder.java", "JdbcFixture.java"};
        for (int i = 0; i < names.length; i++) {
            new File(sources, names[i]).createNewFile();
        }
        System.setProperty(PackageTestSuite.PROPERTY_SOURCE_ROOT, root.getPath());
        System.setProperty(PackageTestSuite.PROPERTY_PACKAGE, "com.borland.jbuilder");
    }

    protected void tearDown() {
        System.getProperties().remove(PackageTestSuite.PROPERTY_SOURCE_ROOT);
        System.getProperties().remove(PackageTestSuite.PROPERTY_PACKAGE);
        System.getProperties().remove(PackageTestSuite.PROPERTY_FILE_PREFIX);
        System.getProperties().remove(PackageTestSuite.PROPERTY_FILE_POSTFIX);
        System.getProperties().remove(PackageTestSuite.PROPERTY_RECURSIVE);
        delete(root);
    }

    public void testSuiteFindsTestSourcesInSubPackages() {
        TestSuite suite = (TestSuite) PackageTestSuite.suite();
        assertEquals("com.borland.jbuilder", suite.getName());
        // Only the two Test files are taken, found in a subpackage of com.borland.jbuilder; the
        // directory and JdbcFixture.java are left out.
        assertEquals("com.borland.jbuilder.unittest.TestJdbcFixture,com.borland.jbuilder.unittest.TestTestRecorder,",
                     names(suite));
    }

    public void testPrefixPostfixAndRecursiveAreHonoured() {
        System.setProperty(PackageTestSuite.PROPERTY_FILE_PREFIX, "Jdbc");
        System.setProperty(PackageTestSuite.PROPERTY_FILE_POSTFIX, "Fixture");
        // With prefix Jdbc and postfix Fixture, only JdbcFixture.java matches.
        assertEquals("com.borland.jbuilder.unittest.JdbcFixture,", names((TestSuite) PackageTestSuite.suite()));
        System.setProperty(PackageTestSuite.PROPERTY_RECURSIVE, "false");
        // Without recursion only com/borland/jbuilder itself is searched, and it holds no file
        // matching the prefix and postfix still set.
        assertEquals(0, ((TestSuite) PackageTestSuite.suite()).testCount());
    }

    public void testLoadProblemsBecomeErroringTests() throws Exception {
        new File(root, "com/borland/jbuilder/TestMissing.java").createNewFile();
        // No class exists for this source, so the built suite holds a test that errors with
        // ClassNotFoundException when run.
        assertEquals(ClassNotFoundException.class, firstError(PackageTestSuite.suite(), 2).getClass());
        System.setProperty(PackageTestSuite.PROPERTY_PACKAGE, "com.borland");
        assertEquals(1, ((TestSuite) PackageTestSuite.suite()).testCount());

        System.setProperty(PackageTestSuite.PROPERTY_SOURCE_ROOT, new File(root, "missing").getPath());
        // A source root that does not exist yields a one-test suite whose run errors with
        // FileNotFoundException.
        assertEquals(FileNotFoundException.class, firstError(PackageTestSuite.suite(), 1).getClass());
    }

    /** Runs the suite, which must hold the given number of tests, and returns its first error. */
    private static Throwable firstError(Test suite, int tests) {
        assertEquals(tests, ((TestSuite) suite).testCount());
        TestResult result = new TestResult();
        suite.run(result);
        // Takes only the first error; if the run produced no error, nextElement throws
        // NoSuchElementException.
        return ((TestFailure) result.errors().nextElement()).thrownException();
    }

    /** The names of the suite's tests, sorted, each followed by a comma. */
    private static String names(TestSuite suite) {
        List names = new ArrayList();
        for (Enumeration tests = suite.tests(); tests.hasMoreElements(); ) {
            names.add(tests.nextElement().toString());
        }
        // Sorted so that the result does not depend on the order of the directory listing.
        Collections.sort(names);
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < names.size(); i++) {
            buffer.append(names.get(i)).append(',');
        }
        return buffer.toString();
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        // listFiles returns null for a plain file, which ends the recursion; children go first
        // because File.delete fails on a non-empty directory.
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }
}
