/*
 * Helpers for the tests: run and runIn start elsaLin.elsaLin in a new JVM with this JVM's java
 * binary and class path, then return its exit status and its merged output. makeJar builds the
 * input jars. database and rows query the database named by elsaLinConfigurationProperties, the
 * same settings the child reads from the working directory.
 */
package org.elsaLin;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Runs elsaLin as a user runs it, in a child JVM, since it calls System.exit. The tests' working
 * directory holds an elsaLin.properties that names a database of their own.
 */
public class elsaLinTestSupport {

    public static class Run {
        public int status;
        public String output;
    }

    public static Run run(String... args) throws Exception {
        // user.dir is the tests' working directory, which holds their elsaLin.properties.
        return runIn(new File(System.getProperty("user.dir")), args);
    }

    public static Run runIn(File directory, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), "org.elsaLin.elsaLin"));
        command.addAll(Arrays.asList(args));
        // stderr is merged into stdout, so messages on either stream end up in output.
        Process process = new ProcessBuilder(command).directory(directory)
            .redirectErrorStream(true).start();
        Run result = new Run();
        // All output is read before waitFor, so a child that writes more than the pipe holds
        // cannot block forever; the bytes are decoded with the platform default charset.
        result.output = new String(process.getInputStream().readAllBytes());
        result.status = process.waitFor();
        return result;
    }

    /**
     * Writes a jar of the given entry names and texts, in pairs, the texts in UTF-8.
     */
    public static File makeJar(File jar, String... namesAndTexts) throws Exception {
        try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar))) {
            // Names and texts alternate, so an odd count throws at namesAndTexts[i + 1] after the
            // earlier entries have been written.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                jos.putNextEntry(new JarEntry(namesAndTexts[i]));
                jos.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                jos.closeEntry();
            }
        }
        return jar;
    }

    public static Connection database() throws Exception {
        return DriverManager.getConnection(
            elsaLinConfigurationProperties.instance().getProperty("databaseURL"));
    }

    /**
     * Returns each row of the query as its columns joined by "|".
     */
    public static List<String> rows(String sql, String... parameters) throws Exception {
        List<String> result = new ArrayList<>();
        try (Connection dbConn = database();
             PreparedStatement stmt = dbConn.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                // JDBC parameters count from 1, and each one is bound as a string.
                stmt.setString(i + 1, parameters[i]);
            }
            ResultSet rs = stmt.executeQuery();
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder row = new StringBuilder(rs.getString(1));
                for (int c = 2; c <= columns; c++) {
                    // A SQL null is appended as the text "null", as translateTest expects for a
                    // label without a translation: "brand.label|Brand new text|null".
                    row.append('|').append(rs.getString(c));
                }
                result.add(row.toString());
            }
        }
        return result;
    }
}
