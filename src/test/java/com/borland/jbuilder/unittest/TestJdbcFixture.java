/*
 * Drives the fixture against a fresh in-memory H2 database named after each test, using a
 * temporary script that creates a table and inserts two rows, one with a null name. The tests show
 * that a missing SQL file, an unknown driver, or a failing buffer run with true each stop later
 * SQL from running. A failing buffer run with false does not.
 */
package com.borland.jbuilder.unittest;

import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;

import junit.framework.TestCase;

/**
 * Runs SQL through JdbcFixture against an H2 database in memory.
 */
public class TestJdbcFixture extends TestCase {

    private JdbcFixture fixture;
    private File sqlFile;

    public TestJdbcFixture(String name) {
        super(name);
    }

    protected void setUp() throws Exception {
        fixture = new JdbcFixture();
        fixture.setDriver("org.h2.Driver");
        // The test name in the URL gives each test its own in-memory database.
        fixture.setUrl("jdbc:h2:mem:" + getName());
        fixture.setUsername("sa");
        fixture.setPassword("");
        sqlFile = File.createTempFile("fixture", ".sql");
        FileWriter writer = new FileWriter(sqlFile);
        writer.write("CREATE TABLE ITEM (ID INT, NAME VARCHAR(20));\n"
                     + "INSERT INTO ITEM VALUES (1, 'one');\n"
                     + "INSERT INTO ITEM VALUES (2, NULL);\n");
        writer.close();
    }

    protected void tearDown() throws Exception {
        // The connection stays null when setUp did not connect, as in the unknown-driver test.
        if (fixture.getConnection() != null) {
            fixture.getConnection().close();
        }
        sqlFile.delete();
    }

    public void testRunsSqlFileAndDumpsResult() throws Exception {
        fixture.setUp();
        fixture.runSqlFile(sqlFile.getPath(), true);
        ResultSet rs = fixture.getConnection().createStatement()
            .executeQuery("SELECT ID, NAME FROM ITEM ORDER BY ID");
        StringWriter writer = new StringWriter();
        JdbcFixture.dumpResultSet(rs, writer);
        String eol = System.getProperty("line.separator");
        // The null NAME of row 2 dumps as nothing after the comma, and each line ends with the
        // platform line separator.
        assertEquals("\"ID\", \"NAME\"" + eol + "\"1\", \"one\"" + eol + "\"2\", " + eol, writer.toString());
    }

    public void testMissingSqlFileAbortsTheFixture() throws Exception {
        fixture.setUp();
        fixture.runSqlFile(sqlFile.getPath() + ".missing", false);
        fixture.runSqlFile(sqlFile.getPath(), true);
        try {
            // The table was never created, so this query throws SQLException.
            count();
            fail("the SQL file ran after the fixture was aborted");
        }
        catch (SQLException expected) {
        }
    }

    public void testFailedStatementAbortsOnlyWhenAsked() throws Exception {
        fixture.setUp();
        fixture.runSqlBuffer(new StringBuffer("CREATE TABLE"), false);
        fixture.runSqlFile(sqlFile.getPath(), true);
        // Two rows show that the failed CREATE TABLE run with false did not stop the script.
        assertEquals(2, count());
        fixture.runSqlBuffer(new StringBuffer("DELETE FROM NOTHING"), true);
        fixture.runSqlBuffer(new StringBuffer("DELETE FROM ITEM"), true);
        // Still two rows: the failed DELETE run with true kept the next DELETE from running.
        assertEquals(2, count());
        fixture.tearDown();
        assertTrue(fixture.getConnection().isClosed());
    }

    public void testUnknownDriverAbortsAtSetUp() {
        fixture.setDriver("no.such.Driver");
        fixture.setUp();
        fixture.setDriver("org.h2.Driver");
        fixture.runSqlFile(sqlFile.getPath(), true);
        // No connection is made after the driver failed, even though a valid driver is set again
        // before the script.
        assertNull(fixture.getConnection());
    }

    private int count() throws SQLException {
        ResultSet rs = fixture.getConnection().createStatement().executeQuery("SELECT COUNT(*) FROM ITEM");
        rs.next();
        return rs.getInt(1);
    }
}
