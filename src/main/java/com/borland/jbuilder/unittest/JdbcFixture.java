package com.borland.jbuilder.unittest;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

/**
 * JdbcFixture is a general-purpose JDBC fixture.
 * <p />
 * It connects to a data store through <code>DriverManager</code> and runs
 * SQL files or buffers against that connection.
 */
public class JdbcFixture {

    /**
     * <code>fixturePath</code> is currently unused
     */
    private static String fixturePath = ".";

    /**
     * <code>url</code> will contain a JDBC connection URL of the format:
     * protocol:subprotocol:host:other_information
     */
    private String url = null;

    /**
     * The driver property is a string containing the fully qualified class
     * name of the JDBC driver, e.g.:
     * "sun.jdbc.odbc.JdbcOdbcDriver".
     */
    private String driver = null;

    /**
     * <code>username</code> will contain a valid username in the datastore
     * to which JdbcFixture will connect
     */
    private String username = null;

    /**
     * <code>password</code> will contain a valid password in the datastore
     * to which JdbcFixture will connect.
     */
    private String password = null;

    /**
     * Password prompt flag; only stored by this class
     */
    private boolean promptForPassword = true;

    /**
     * <code>catalog</code> is currently unused
     */
    private String catalog = null;

    /**
     * <code>schema</code> is currently unused
     */
    private String schema = null;

    /**
     * if <code>verbose</code> is true then println statements output
     * additional information.
     */
    private boolean verbose = false;

    /**
     * <code>initialized</code> is set once the connection and statement
     * have been created.
     */
    private transient boolean initialized = false;

    /**
     * <code>statement</code> is the Statement object used to execute queries
     */
    private transient Statement statement = null;

    /**
     * <code>connection</code> is the Connection object initialized by the driver
     */
    private transient Connection connection = null;

    /**
     * This variable is set to "true" when a test must be aborted,
     * e.g. after an inability to connect to the database
     * or a failed query.
     */
    private transient boolean holdIt;

    /**
     * A new fixture starts unconnected and not aborted, so setUp tries a fresh connection.
     */
    public JdbcFixture() {
        /* Reinitialize following fields in case we are
         * re-running the tests
         */
        initialized = false;
        statement = null;
        connection = null;
        holdIt = false;
    }

    /**
     * Sets the JDBC connection url of the format:
     * protocol:subprotocol:host:other_information
     */
    public void setUrl(String value) {
        url = value;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The driver property contains the fully qualified class name of the
     * JDBC driver, e.g.: "sun.jdbc.odbc.JdbcOdbcDriver"
     */
    public void setDriver(String value) {
        driver = value;
    }

    public String getDriver() {
        return driver;
    }

    /**
     * Set the password to attempt to use on the connection url.
     */
    public void setPassword(String value) {
        password = value;
    }

    public String getPassword() {
        return password;
    }

    /**
     *  Sets the password prompt flag
     *  @param value the new flag value
     */
    public void setPromptForPassword(boolean value){
        promptForPassword = value;
    }

    public boolean getPromptForPassword(){
        return promptForPassword;
    }

    /**
     * Set the username to use on the connection url.
     */
    public void setUsername(String value) {
        username = value;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Setting schema of an sql file to be used as a test.
     * The value is not used by this class.
     */
    public void setSqlSchema(String value) {
        schema = value;
    }

    public String getSqlSchema() {
        return schema;
    }

    /**
     * Setting catalog of an sql file to be used as a test.
     * The value is not used by this class.
     */
    public void setCatalog(String value) {
        catalog = value;
    }

    public String getCatalog() {
        return catalog;
    }

    public void setVerbose(boolean value) {
        verbose = value;
    }

    public boolean getVerbose() {
        return verbose;
    }

    /**
     * Once set, this flag makes initialize, runSqlFile, runSqlBuffer and readFileIntoBuffer
     * return early, and tearDown too when no connection is open. Only the constructor clears it.
     */
    private void abortTest() {
        holdIt = true;
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * setUp connects the fixture to the data store; the test is
     * aborted if the connection cannot be made.
     */
    public void setUp() {
        // A false result from initialize and a driver or SQL exception both abort, so the SQL runs
        // that follow are skipped.
        try {
            if (!initialize()) {
                abortTest();
            }
        }
        catch(ClassNotFoundException e) {
            System.err.println(e);
            System.err.println(Res._Checktobe);
            abortTest();
        }
        catch(SQLException e) {
            System.err.println("JdbcFixture.setup():");
            System.err.println("  " + e);
            abortTest();
        }
    }

    /**
     * connect to the JDBC data store.  Returns true if successful, false otherwise.
     */
    private boolean initialize()
            throws SQLException, ClassNotFoundException {
        // An aborted fixture never tries to reconnect.
        if (holdIt) {
            return false;
        }

        // Repeated calls reuse the open connection and statement. runSqlFile calls this again
        // after setUp.
        if (initialized) {
            return true;
        }

        // Loading the driver class by name lets it register itself with DriverManager before
        // getConnection.
        Class.forName(driver);
        connection = DriverManager.getConnection(url, username, password);

        if (connection != null) {
            statement = connection.createStatement();
            // The fixture counts as initialized only when both the connection and the statement
            // exist.
            initialized = (statement != null);
            return initialized;
        }
        else {
            initialized = false;
            return false;
        }
    }

    /**
     * tearDown closes the connection created in initialize.
     */
    public void tearDown() {
        // An aborted test still closes the connection it opened.
        if(holdIt && !initialized) {
            return;
        }
        try {
            // The flag is reset only after a close, so the next initialize opens a new connection.
            if (initialized) {
                if (connection != null) {
                    connection.close();
                    initialized = false;
                }
            }
        }
        catch (Exception e) {
            System.err.println(e);
            abortTest();
        }
    }

    /**
     * Runs the test that is in the file named filename.
     * The test is parsed into a buffer and then the buffer
     * is executed by runSqlBuffer at once.
     * Exceptions are not retried.
     */
    public void runSqlFile(String fileName, boolean abortOnFailure) {
        if(holdIt) {
            return;
        }

        try {
            // Connecting here lets runSqlFile work without setUp. A false result returns without
            // setting the abort flag.
            if (!initialize()) {
                return;
            }
        }
        catch (Exception e) {
            System.err.println(e);
            System.err.println(Res._JF_Didyou);
            // A connection failure aborts only when abortOnFailure is set.
            if (abortOnFailure) {
                abortTest();
            }
            return;
        }

        try {
            File file = new File(fileName);
            // A missing file aborts whatever abortOnFailure says.
            if (!file.exists()) {
                System.err.println(Res._JF_CantFind + fileName + "\"");
                abortTest();
            }
            else {
                BufferedReader rdr = new BufferedReader(new FileReader(file));
                // readFileIntoBuffer returns null on a read error. Then buf.toString() in
                // runSqlBuffer throws, and its catch handles that like a failed statement.
                StringBuffer buf   = readFileIntoBuffer(rdr);
                rdr.close();
                runSqlBuffer(buf, abortOnFailure);
            }
        }
        catch(Exception e) {
            System.err.println(e);
            if (abortOnFailure) {
                abortTest();
            }
        }
    }

    /**
     * Runs the sql commands in the specified StringBuffer
     */
    public void runSqlBuffer(StringBuffer buf, boolean abortOnFailure) {
        try {
            /* parse the buffer into individual queries
             * separated by ;
             */
            StringTokenizer queries = new StringTokenizer(buf.toString(), ";", false);
            while (queries.hasMoreTokens()) {
                // If the fixture is already aborted, no statement is run.
                if (holdIt) {
                    return;
                }
                String q = queries.nextToken();
                q = q.trim(); /* we now have a single query */
                // Tokens that are only whitespace, such as the text after a final ';', are
                // skipped.
                if (q.length() > 0) {
                    // Every statement goes through executeUpdate. The first failure leaves the
                    // remaining statements unrun, whether or not the test aborts.
                    statement.executeUpdate(q);
                    if (verbose) {
                        System.err.println("update query=" + q);
                    }
                }
            }
        }
        catch(Exception e) {
            System.err.println(e);
            if (abortOnFailure) {
                abortTest();
            }
        }
    }

    /**
     * read the file that is in the rdr into the buffer.
     */
    private StringBuffer readFileIntoBuffer(Reader rdr) {
        // Returns an empty buffer when aborted and null on a read error.
        StringBuffer buf = new StringBuffer();

        if (holdIt) {
            return buf; /* empty buffer */
        }

        try {
            int c;
            // Reads one char at a time. The BufferedReader passed in by runSqlFile keeps each read
            // cheap.
            while ((c = rdr.read()) != -1) {
                if (holdIt) {
                    break;
                }
                buf.append((char) c);
            }
        }
        catch(Exception e) {
            System.err.println(e);
            return null;
        }
        return buf;
    }

    /**
     * Dumps the contents of rs to the writer.
     */
    public static void dumpResultSet(ResultSet rs, Writer writer) {
        try {
            // The wrapper is flushed but not closed, so the caller's writer stays open.
            BufferedWriter bw = new BufferedWriter(writer);

            outputCommas(rs, true, // doheader
                        true, // docommas
                        true, // doQuotes
                        true, // suppressNulls
                        bw);
            bw.flush();
        }
        catch (Exception e) {
            System.err.println(e);
        }
    }

    /**
     *  Captures the contents of  the ResultSet to a writer,
     *  with options to insert commas, quotes and header.
     */
    public static void outputCommas(ResultSet rs,
            boolean doheader,
            boolean docommas,
            boolean doquotes,
            boolean suppressNulls,
            BufferedWriter writer) {
        // The row limit allows 32768 rows. The pre-increment value runs from 0 to 32767 before the
        // test fails. A 40000-row result writes 32768 rows.
        int maxCount = Short.MAX_VALUE;

        int thisCount = 0;

        try {
            ResultSetMetaData rsmd = rs.getMetaData();

            int numberOfColumns = rsmd.getColumnCount();

            if (doheader) {
                for (int i = 1; i <= numberOfColumns; i++) {
                    if(doquotes) {
                        writer.write("\"");
                    }
                    writer.write(rsmd.getColumnName(i));
                    if(doquotes) {
                        writer.write("\"");
                    }
                    // The ", " separator goes only between columns, never after the last one.
                    if (i < numberOfColumns && docommas) {
                        writer.write(", ");
                    }
                }
                writer.newLine();
            }
            // rs.next() is evaluated first, so when the limit stops the loop the cursor has
            // already moved one row past the last one written.
            while (rs.next() && thisCount++ <= maxCount) {
                for (int i = 1; i <= numberOfColumns; i++) {
                    String val = rs.getString(i);
                    if (val != null) {
                        if(doquotes) {
                            writer.write("\"");
                        }
                        writer.write(val);
                        if(doquotes) {
                            writer.write("\"");
                        }
                    } else if (suppressNulls) {
                        writer.write("");
                    } else {
                        writer.write("null");
                    }
                    if (i < numberOfColumns && docommas) {
                        writer.write(", ");
                    }
                }
                writer.newLine();
            }
        } catch (Exception e) {
            try {
                writer.write(e.toString());
                writer.newLine();
            } catch (IOException ie) {
            }
        }
    }
}
