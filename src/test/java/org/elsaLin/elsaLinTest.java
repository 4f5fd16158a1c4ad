/*
 * Runs elsaLin.main in a child JVM and checks each outcome: createDB fills the fixed tables,
 * showArchives prints the installs, and bad arguments or a missing settings file end with status 1
 * and a one-line message.
 */
package org.elsaLin;

import static org.elsaLin.elsaLinTestSupport.*;
import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * elsaLin.main, createDB and showArchives.
 */
public class elsaLinTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void createDBMakesTheTablesWithTheQualitiesAndTheAdministrator() throws Exception {
        Run created = run("createDB");
        assertEquals(created.output, 0, created.status);

        // Seven quality rows are expected, and id 3 is the quality that archiveTest expects on
        // archived phrases.
        assertEquals(7, rows("select Quality_ID from Code_Quality").size());
        assertEquals("3|Archived Translation", rows("select Quality_ID, Quality_Name from Code_Quality where Quality_ID=3").get(0));
        // the password is the tests' translatorPassword setting
        assertEquals(Arrays.asList("0|admin|tests-secret|fr-FR"),
            rows("select Translator_ID, Translator_Login, Translator_Password, Translator_Language from Translators"));
        assertEquals(0, rows("select File_ID from Files").size());
    }

    @Test
    public void showArchivesPrintsEveryInstall() throws Exception {
        assertEquals(0, run("createDB").status);
        // The Installs rows are inserted directly, so this test does not depend on the archive
        // command.
        try (Connection dbConn = database();
             PreparedStatement insert = dbConn.prepareStatement("insert into Installs (Install_ID, Install_Name) values (?,?)")) {
            insert.setInt(1, 1);
            insert.setString(2, "mozilla-1.7");
            insert.execute();
            insert.setInt(1, 2);
            insert.setString(2, "thunderbird");
            insert.execute();
        }

        Run shown = run("showArchives");

        assertEquals(shown.output, 0, shown.status);
        // Each install name is printed on its own line.
        assertEquals("mozilla-1.7\nthunderbird\n", shown.output);
    }

    @Test
    public void argumentMistakesPrintTheMessageAndExitWithStatus1() throws Exception {
        Run none = run();
        assertEquals(1, none.status);
        // With no arguments, the output is the message for reading argument 0.
        assertEquals("Index 0 out of bounds for length 0\n", none.output);

        Run unknown = run("list");
        assertEquals(1, unknown.status);
        assertEquals("Un-recognised command\n", unknown.output);
    }

    @Test
    public void aMissingSettingsFileExitsWithStatus1() throws Exception {
        // The temporary folder holds no elsaLin.properties, so the child finds no settings.
        Run shown = runIn(folder.getRoot(), "showArchives");

        assertEquals(1, shown.status);
        assertEquals("Properties file exception\n", shown.output);
    }
}
