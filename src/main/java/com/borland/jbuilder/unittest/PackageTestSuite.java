package com.borland.jbuilder.unittest;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.util.Enumeration;

import junit.framework.Assert;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.swingui.TestRunner;

/**
 * Builds and run test-sets from within Package directory
 *
 * This PackageTestSuite is intended to be used either with the JBuilder
 * JUnit wizard to generate a test-runner class, or in your own test suite.
 */
public class PackageTestSuite  {

    /**
     * Set by any directory load and never reset.
     */
    private static boolean isPackageTestsuite = false;

    public static final String JAVA_EXTENSION = ".java";

    /**
     * System property indicating the package whose tests are loaded.
     *
     * @see #DEFAULT_VALUE_PACKAGE
     */
    public static final String PROPERTY_PACKAGE="junit.package";

    /**
     * System property indicating current value of file prefix.
     *
     * All test sources filenames should start with this prefix in order to be
     * detected by the system.
     *
     * @see #DEFAULT_VALUE_FILE_PREFIX
     */
    public static final String PROPERTY_FILE_PREFIX="junit.prefix";

    /**
     * System property indicating current value of file postfix.
     *
     * All test sources filenames should end with this postfix followed by
     * <b>.java</b> in order to be detected by the system.
     *
     * @see #DEFAULT_VALUE_FILE_POSTFIX
     */
    public static final String PROPERTY_FILE_POSTFIX="junit.postfix";

    /**
     * System property indicating current SourceRoot directory name.
     *
     * Test sources are searched for under this directory, in subdirectories
     * mirroring the package hierarchy.
     *
     * @see #DEFAULT_VALUE_SOURCE_ROOT
     */
    public static final String PROPERTY_SOURCE_ROOT="junit.sourceroot";

    /**
     * System property indicating whether test cases must be recursively
     * detected in subdirectories or not.
     *
     * Unless set to "false", the test cases are searched for recursively.
     *
     */

    public static final String PROPERTY_RECURSIVE="junit.recursive";

    /**
     * Default value for package (the default package).
     *
     * @see #PROPERTY_PACKAGE
     */

    public static final String DEFAULT_VALUE_PACKAGE="";


    /**
     * Default value for file prefix
     *
     * @see #PROPERTY_FILE_PREFIX
     */
    public static final String DEFAULT_VALUE_FILE_PREFIX="Test";

    /**
     * Default value for file postfix
     *
     * @see #PROPERTY_FILE_POSTFIX
     */
    public static final String DEFAULT_VALUE_FILE_POSTFIX="";

    /**
     * Default value for Source Root.
     *
     * @see #PROPERTY_SOURCE_ROOT
     */
    public static final String DEFAULT_VALUE_SOURCE_ROOT="test";

    /**
     * Default value for recursive detection.
     *
     * @see #PROPERTY_RECURSIVE
     */

    public static final String DEFAULT_VALUE_RECURSIVE="true";


    /**
     * Returns if the testsuite is a package testsuite
     * @return boolean
     */
    public static boolean isPackageTestSuite(){
      return isPackageTestsuite;
    }

    /**
     * Returns a file filter accepting files named prefix*postfix.java
     * @return FileFilter
     */
    public static FileFilter getDefaultFileFilter(final String preFix,String postFix) {
        // With prefix "Test" and postfix "", TestFoo.java is accepted and FooTest.java is not.
        // Directories are rejected even when their names match.
        final String fileEndWith=postFix+JAVA_EXTENSION;
        return new FileFilter() {
            public boolean accept(File pathName) {
                String name=pathName.getName();
                return pathName.isFile() &&
                    name.endsWith(fileEndWith) &&
                    name.startsWith(preFix);
            }
        };
    }

    /**
     * loads testcases found under the given source path into a TestSuite.
     * If the path is not a directory, a suite reporting the error is returned.
     *
     * @param sourcePath directory from which test cases must be searched.
     * @return a TestSuite containing the found test cases.
     */
    public static TestSuite loadTestSuite(String sourcePath, String packageName,FileFilter fileFilter,boolean recursive,boolean compress) {
        File file=new File(sourcePath);

        if (file.exists() && file.isDirectory()) {
            return loadTestSuite(file, packageName,fileFilter,recursive,compress);
        } else {
            // A missing directory yields a suite with one failing test instead of throwing, so the
            // runner shows the error.
            TestSuite suite=new TestSuite(Res._Error);
            suite.addTest(createTestWithError(Res._DirectoryNotFound,new FileNotFoundException(sourcePath)));
            return suite;
        }
    }

    /**
     * loads testcases found in the given directory into a TestSuite.
     *
     * @param directory directory from which test cases must be searched.
     * @return a TestSuite containing the found test cases.
     */
    public static TestSuite loadTestSuite(File directory,String packageName, FileFilter fileFilter, boolean recursive,boolean compress) {
        isPackageTestsuite=true;
        // A null package is treated as the default package.
        if (packageName==null) packageName="";
        String name=null;
        String packageNamePrefix=null;
        if (packageName.length()==0) {
            if (recursive) {
                name=Res._AllTests;
            }
            else {
                name=Res._DefaultPackage;
            }
            packageNamePrefix="";
        }
        else {
            name=packageName;
            // The trailing dot lets class names be built as prefix plus short name, e.g. "a.b." +
            // "TestFoo".
            packageNamePrefix=packageName+".";
        }
        TestSuite suite=scanTestSuite(directory, packageNamePrefix,fileFilter, recursive);
        if (suite.testCount() != 0) {
            // Compress the left TestSuite Wrappers
            if ( (suite.testCount() == 1) && (compress) ) {
                suite = compressTestTree(suite, packageNamePrefix);
            }
        }
        // Setting the name after compression replaces the name of whichever suite compressTestTree
        // returned.
        suite.setName(name);
        return suite;
    }

  private static TestSuite compressTestTree(TestSuite suite, String packageNamePrefix) {
    TestSuite subSuite=suite;
    Test test=suite.testAt(0);
    StringBuffer buffer=new StringBuffer(packageNamePrefix);
    // The walk descends through suites with a single child and collects their names. Example:
    // prefix "" with directory a holding only b, and b holding two class suites. The buffer ends
    // as "a.b." and the class suites are renamed "a.b.TestFoo" and so on.
    while (test instanceof TestSuite) {
      subSuite=(TestSuite)test;
      buffer.append(subSuite.getName()).append(".");
      if (subSuite.testCount()!=1) break;
      test=subSuite.testAt(0);
    }

    //Check remaining TestCase tree. Possibly move any directly inserted test suite to the
    //temporary root node
    suite=new TestSuite();
    for (Enumeration enumeration=subSuite.tests();
      enumeration.hasMoreElements(); ) {
      Test oneTest=(Test)enumeration.nextElement();
      // Class suites are TestSuites too, so they are renamed with the collected prefix.
      if (oneTest instanceof TestSuite) {
        TestSuite suiteToRename=(TestSuite)oneTest;
        suiteToRename.setName(buffer.toString()+suiteToRename.getName());
        suite.addTest(suiteToRename);
      }
      else {
        // A plain test ends the walk. The trailing dot is dropped ("a.b." becomes "a.b"), and the
        // current level is kept whole under that name, in place of the suites added before it.
        int len=buffer.length();
        if (len>0) {
          buffer.delete(len-1,len);
        }
        subSuite.setName(buffer.toString());
        suite=new TestSuite();
        suite.addTest(subSuite);
        break;
      }
    }
    return suite;
  }


  /**
     * Scan the given directory and creates a TestSuite containing all compilation units.
     *
     * @param directory the directory in which entries are scanned
     * @param packageNamePrefix a prefix added to testcase name in testsuite
     * @param fileFilter the filter used for test sources selection
     * @param recursive flag indicating if subdirectories must be recursively included.
     * @return a TestSuite containing all found testcases.
     */
    private static TestSuite scanTestSuite(File directory, final String packageNamePrefix, FileFilter fileFilter, boolean recursive) {
        TestSuite suite=new TestSuite();
        // Sub-directory suites are added before the classes of this directory, so they come first
        // in the tree.
        if (recursive) {
            scanSubDirectories(suite,directory,packageNamePrefix, fileFilter, recursive);
        }
        scanCurrentDirectory(suite,directory,packageNamePrefix,fileFilter);
        return suite;
    }


    /**
     * Scans all sub-directories of directory and adds the non-empty ones as sub-suites.
     *
     * @param suite the testsuite to which directory testcases must be recursively added
     * @param directory the directory from which sub-directories are scanned
     * @param packagePrefix a prefix added to testcase name in testsuite
     * @param fileFilter the filter for acceptable files
     */

    private static void scanSubDirectories(TestSuite suite, File directory, String packagePrefix, FileFilter fileFilter, boolean recursive) {
        File subDirectories[]=directory.listFiles(new FileFilter() {
            public boolean accept(File pathName) {
                return pathName.isDirectory();
            }
        });
        for (int i=0; i<subDirectories.length;i++) {
            // Sub-directory names extend the package prefix, e.g. "a." plus "b" gives "a.b.".
            String subPackagePrefix=packagePrefix+subDirectories[i].getName()+".";
            TestSuite subSuite=scanTestSuite(subDirectories[i], subPackagePrefix,fileFilter,true);
            // Sub-directories with no tests are left out. The rename below still reaches an added
            // suite because the object is shared.
            if (subSuite.testCount()>0) {
                suite.addTest(subSuite);
            }
            subSuite.setName(subDirectories[i].getName());
        }
    }


    /**
     * Scan the current directory
     *
     * @param suite the suite in which we have to insert subfiles
     * @param directory the directory in which entries are scanned
     * @param packagePrefix a testcase name prefix mirroring current Testsuite package hierarchy.
     * @param fileFilter the filter used for test sources selection
     */
    private static void scanCurrentDirectory(TestSuite suite, File directory, String packagePrefix,FileFilter fileFilter) {
        File files[]=directory.listFiles(fileFilter);
        for (int i=0;i<files.length;i++) {
            String name=files[i].getName();
            Test test=null;
            // Strips ".java", which the filter guarantees. "TestFoo.java" becomes "TestFoo", so
            // the directory layout has to mirror the package.
            String shortName=name.substring(0, name.length()-JAVA_EXTENSION.length());
            try {
                Class testClass=Class.forName(packagePrefix+shortName);
                TestSuite classSuite=new TestSuite(testClass);
                classSuite.setName(shortName);
                test=classSuite;
            }
            catch (ClassNotFoundException cnfe) {
                // A class that fails to load becomes a failing test, so one bad file does not hide
                // the others.
                test=createTestWithError(Res._CouldnotLoadClass+shortName+">",cnfe);
            }
            catch (Throwable t) {
                // Throwable also catches errors from static initializers and from building the
                // suite.
                test=createTestWithError(Res._ErrorLoadingClass+shortName+">",t);
            }
            suite.addTest(test);
        }
    }

    private static Test createTestWithWarning(final String name,final String message) {
        return new TestCase(name) {
            protected void runTest() {
                Assert.fail(message);
            }
        };
    }

    /**
     * Rethrows the captured throwable when run, so the runner reports it with its own stack trace.
     */
    private static Test createTestWithError(final String name,final Throwable throwable) {
        return new ThrowingTestCase(throwable,name);
    }


    /**
     * JUnit runners look this static method up by reflection. With junit.package=com.acme and the
     * default root, the path searched is test/com/acme.
     */
    public static Test suite() {
        try {
            String packageName=System.getProperty(PROPERTY_PACKAGE,DEFAULT_VALUE_PACKAGE);
            String preFix=System.getProperty(PROPERTY_FILE_PREFIX,DEFAULT_VALUE_FILE_PREFIX);
            String postFix=System.getProperty(PROPERTY_FILE_POSTFIX,DEFAULT_VALUE_FILE_POSTFIX);
            String sourceRoot=System.getProperty(PROPERTY_SOURCE_ROOT,DEFAULT_VALUE_SOURCE_ROOT);
            String path=packageName.replace('.',File.separatorChar);
            String recursiveValue=System.getProperty(PROPERTY_RECURSIVE,DEFAULT_VALUE_RECURSIVE);
            // Any value other than the exact string "false" means recursive.
            boolean recursive=!"false".equals(recursiveValue);
            return loadTestSuite(sourceRoot+File.separator+path,packageName,getDefaultFileFilter(preFix,postFix),recursive,true);
        }
        catch (Throwable t) {
            // Any failure while building gives an empty suite named "Error" after the stack trace
            // is printed.
            t.printStackTrace();
            return new TestSuite("Error");
        }
    }

    public static void main(String[] arguments) {
        TestRunner.run(PackageTestSuite.class);
    }
}
