/*
 * Runs the code generator against a MariaDB database made for this run and checks both the
 * generated sources and their behaviour. createSchema builds four tables before any test: STATUS
 * with two constant rows, CUSTOMER, ORDERS with foreign keys to both, and LOGLINE with no primary
 * key. dropSchema removes the database after all tests. The first test writes a properties file,
 * runs KeyAccess.main, compiles the output together with USE and runs it in a separate class
 * loader. The other tests call generate() with properties and captured output, then read the
 * generated sources as text through source().
 */
package calrarix.keyaccess.generator;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import calrarix.keyaccess.lib.DomainObject;

/** Generates classes from a small MariaDB schema and uses them through DomainObject. */
class KeyAccessTest
{
    /**
     * Server URL without a database part, so the schema can be created and dropped through it; the
     * system property test.mariadb.url overrides it.
     */
    static final String BASE = System.getProperty("test.mariadb.url", "jdbc:mariadb://127.0.0.1:3306/");
    /**
     * The nanoTime hex suffix gives each run its own database, so runs do not meet leftover tables
     * from another run.
     */
    static final String DB = "ka_test_" + Long.toHexString(System.nanoTime());
    /**
     * The useCatalogTerm=Schema driver option makes MariaDB's metadata report databases as
     * schemas, which fits db.schema being set to DB below.
     */
    static final String URL = BASE + DB + "?useCatalogTerm=Schema";

    @TempDir
    Path dir;

    @BeforeAll
    static void createSchema() throws Exception
    {
        // Connects to the server URL, because DB does not exist yet; USE then makes the
        // unqualified table names land in DB.
        try (Connection c = DriverManager.getConnection(BASE, "test", "test"); Statement s = c.createStatement())
        {
            s.execute("CREATE DATABASE " + DB);
            s.execute("USE " + DB);
            s.execute("CREATE TABLE STATUS (ID INT PRIMARY KEY, CONST_NAME VARCHAR(30), LABEL VARCHAR(50))");
            s.execute("CREATE TABLE CUSTOMER (ID INT PRIMARY KEY, NAME VARCHAR(50))");
            s.execute("CREATE TABLE ORDERS (ID INT PRIMARY KEY, CUSTOMER_ID INT NOT NULL, STATUS_ID INT, AMOUNT DECIMAL(10,2),"
                    + " FOREIGN KEY (CUSTOMER_ID) REFERENCES CUSTOMER(ID), FOREIGN KEY (STATUS_ID) REFERENCES STATUS(ID))");
            // LOGLINE has no primary key, which is what the db.requirekeys test depends on.
            s.execute("CREATE TABLE LOGLINE (TS TIMESTAMP NULL, MSG VARCHAR(100))");
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO STATUS VALUES (?, ?, ?)"))
            {
                // CONST_NAME holds OPEN and SHIPPED; with table.STATUS.constantNameColumn these
                // become constants such as STATUS.SHIPPED, which USE passes to setSTATUS_ID.
                for (Object[] row : new Object[][] { { 1, "OPEN", "Open" }, { 2, "SHIPPED", "Shipped" } })
                {
                    // JDBC parameters count from 1, so row[i] goes to parameter i + 1.
                    for (int i = 0; i < 3; i++)
                        ps.setObject(i + 1, row[i]);
                    ps.executeUpdate();
                }
            }
        }
    }

    @AfterAll
    static void dropSchema() throws Exception
    {
        try (Connection c = DriverManager.getConnection(BASE, "test", "test"); Statement s = c.createStatement())
        {
            // IF EXISTS keeps cleanup from failing when createSchema stopped before creating the
            // database.
            s.execute("DROP DATABASE IF EXISTS " + DB);
        }
    }

    /**
     * Trace of the expected "1 1 1 [10] 10:Bob 0": one customer; order 10 with STATUS_ID 2
     * (SHIPPED) counts once; order 11 is deleted, so customer 1 has one order and the callback
     * sees only [10]. The join row loads order 10 and the aliased customer, whose name was updated
     * to Bob. k's ORDERS list has size 0.
     */
    static final String USE = """
        package t;
        import java.sql.*;
        import java.util.*;
        import calrarix.keyaccess.lib.QueryBuilder;
        public class Use implements java.util.function.Function<Connection, String> {
          public String apply(Connection c) {
            try {
              CUSTOMER cu = new CUSTOMER(); cu.setID(1); cu.setNAME("Ann"); cu.saveObject(c);
              ORDERS o = new ORDERS(); o.setID(10); o.setCUSTOMER_ID(1); o.setSTATUS_ID(STATUS.SHIPPED); o.saveObject(c);
              ORDERS o2 = new ORDERS(); o2.setID(11); o2.setCUSTOMER_ID(1); o2.saveObject(c);
              CUSTOMER k = CUSTOMER.queryObjectByKey(c, 1); k.setNAME("Bob"); k.saveObject(c);
              o2.deleteObject(c);
              List<Object> seen = new ArrayList<>();
              ORDERS.queryObjects(c, x -> seen.add(((ORDERS) x).getID()));
              ResultSet rs = c.createStatement().executeQuery(new QueryBuilder().add(ORDERS.class).add(CUSTOMER.class, "cu")
                  .add("FROM ORDERS JOIN CUSTOMER cu ON cu.ID = ORDERS.CUSTOMER_ID").toString());
              rs.next();
              ORDERS j = new ORDERS(); j.loadObject(rs);
              CUSTOMER jc = new CUSTOMER(); jc.loadObject(rs, "cu"); j.setCUSTOMER(jc);
              rs.close();
              return CUSTOMER.queryCount(c) + " " + ORDERS.queryCount(c, "STATUS_ID = ?", 2) + " "
                  + ORDERS.queryObjects(c, "CUSTOMER_ID = ?", 1).size() + " " + seen + " "
                  + j.getID() + ":" + j.getCUSTOMER().getNAME() + " " + k.getORDERSList().size();
            } catch (Exception e) { throw new RuntimeException(e); }
          }
        }
        """;

    @SuppressWarnings("unchecked")
    @Test
    void generatesClassesThatWorkThroughDomainObject() throws Exception
    {
        Path gen = dir.resolve("gen");
        // Backslashes are turned into slashes because a properties file reads a backslash as an
        // escape, which would corrupt a Windows path.
        Files.writeString(dir.resolve("proj.properties"), "db.driver=org.mariadb.jdbc.Driver\ndb.url=" + URL
                + "\ndb.schema=" + DB + "\ndb.user=test\ndb.password=test\nout.package=t\nout.dir="
                + gen.toString().replace('\\', '/') + "\nautoGenerateRelations=true\ntable.STATUS.constantNameColumn=CONST_NAME\n");
        // main gets the path without the .properties suffix, while the file is written as
        // proj.properties.
        KeyAccess.main(new String[] { dir.resolve("proj").toString() });

        Path src = gen.resolve("t");
        Files.writeString(src.resolve("Use.java"), USE);
        // The library's own jar or class directory, found from DomainObject's code source, is the
        // only compile class path the generated code gets.
        Path lib = Paths.get(DomainObject.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<String> args = new ArrayList<>(List.of("-nowarn", "-d", dir.resolve("classes").toString(), "-cp", lib.toString()));
        // Every file in gen/t is compiled, Use.java included.
        try (Stream<Path> files = Files.list(src))
        {
            files.forEach(f -> args.add(f.toString()));
        }
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // The compiler returns 0 on success; its error output becomes the failure message.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, err, args.toArray(new String[0])), err.toString());

        // Generated classes and the library in one loader, so DomainObject's Class.forName finds them
        try (URLClassLoader cl = new URLClassLoader(new URL[] { dir.resolve("classes").toUri().toURL(), lib.toUri().toURL() },
                ClassLoader.getPlatformClassLoader());
             Connection c = DriverManager.getConnection(URL, "test", "test"))
        {
            // The cast to Function works across loaders because Function comes from the platform,
            // not from either class loader.
            Function<Connection, String> use = (Function<Connection, String>) cl.loadClass("t.Use").getDeclaredConstructor().newInstance();
            assertEquals("1 1 1 [10] 10:Bob 0", use.apply(c));
        }
    }

    private String generate(String... keyValues) throws Exception
    {
        Properties p = new Properties();
        p.setProperty("db.driver", "org.mariadb.jdbc.Driver");
        p.setProperty("db.url", URL);
        p.setProperty("db.schema", DB);
        p.setProperty("db.user", "test");
        p.setProperty("db.password", "test");
        p.setProperty("out.package", "t");
        p.setProperty("out.dir", dir.resolve("gen").toString());
        // keyValues are alternating key and value, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2)
            p.setProperty(keyValues[i], keyValues[i + 1]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        KeyAccess ka = new KeyAccess();
        // The autoflush stream lets out.toString() hold everything the generator printed.
        ka.setOutput(new PrintStream(out, true));
        ka.setProperties(p);
        ka.generate();
        return out.toString();
    }

    private String source(String table) throws Exception
    {
        // Reads the source generated for the table in package t.
        return Files.readString(dir.resolve("gen/t/" + table + ".java"));
    }

    @Test
    void relationsFromForeignKeysAndFromProperties() throws Exception
    {
        // Only CUSTOMER and ORDERS are generated; ORDERS gets relations from its foreign keys but
        // no inverse ones, and CUSTOMER gets only the collection relation orders that the
        // properties declare.
        generate("tables", "CUSTOMER,ORDERS", "autoGenerateRelations", "true",
                "table.ORDERS.autoGenerateInverseRelations", "false",
                "table.CUSTOMER.relations", "orders",
                "table.CUSTOMER.relation.orders.othertable", "ORDERS",
                "table.CUSTOMER.relation.orders.collection", "true");
        String orders = source("ORDERS"), customer = source("CUSTOMER");
        assertTrue(orders.contains("public t.CUSTOMER getCUSTOMER() { return __CUSTOMER; }"), orders);
        // setSTATUS is generated even though STATUS is not in the tables list.
        assertTrue(orders.contains("public void setSTATUS(t.STATUS val)"), orders);
        assertTrue(orders.contains("{ return new String[] {\"ID\", \"CUSTOMER_ID\", \"STATUS_ID\", \"AMOUNT\"}; }"), orders);
        assertTrue(customer.contains("public List<t.ORDERS> getOrdersList() { return __orders; }"), customer);
        // No getORDERSList, because the inverse relations of ORDERS are turned off.
        assertFalse(customer.contains("getORDERSList"), customer);
        // LOGLINE is missing from the tables list, so no file is written for it.
        assertFalse(Files.exists(dir.resolve("gen/t/LOGLINE.java")));
    }

    @Test
    void tablesWithoutKeysStopGenerationUnlessKeysAreConfigured() throws Exception
    {
        // With db.requirekeys and no key for LOGLINE, the generator reports the table and writes
        // nothing, so even the gen directory is not created.
        String out = generate("db.requirekeys", "1");
        assertTrue(out.contains("LOGLINE lack primary keys"), out);
        assertTrue(out.contains("No code was generated due to primary key errors"), out);
        assertFalse(Files.exists(dir.resolve("gen")));

        // The configured keys "TS, MSG" come out trimmed in the key array and in the key where
        // clause checked below.
        out = generate("db.requirekeys", "1", "table.LOGLINE.keys", "TS, MSG");
        assertFalse(out.contains("lack primary keys"), out);
        String logline = source("LOGLINE");
        assertTrue(logline.contains("{ return new String[] {\"TS\", \"MSG\"}; }"), logline);
        assertTrue(logline.contains("{ return \"TS = ?  AND MSG = ? \"; }"), logline);
        // This call leaves autoGenerateRelations unset, so ORDERS gets no relation field.
        assertFalse(source("ORDERS").contains("__CUSTOMER"));
    }
}
