package org.elsaLin;

import static org.elsaLin.elsaLinTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.elsaLin.reader.mozJarReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The translate command: a newer English jar translated from two archived installs.
 */
public class translateTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final String EN = "locale/en-US/global/";
    private static final String FR = "locale/fr-FR/global/";
    private static final String GIF = "GIF89a\u0001\u0000\u00ff\u0000";

    private void archive(String language, String install, String... namesAndTexts) throws Exception {
        File jar = makeJar(folder.newFile(), namesAndTexts);
        Run archived = run("archive", language, jar.getPath(), install);
        assertEquals(archived.output, 0, archived.status);
    }

    /**
     * Reads the jar back the way mozJarReader reads it: "entry key" to text, and "entry" to the
     * content of an entry without phrases.
     */
    private Map<String, String> readBack(File jar) throws Exception {
        Map<String, String> result = new TreeMap<>();
        mozJarReader reader = new mozJarReader("read", jar.getPath());
        reader.setSourceLanguageCode("en");
        Phrase phrase = SourcePhraseSingleton.instance().phrase();
        for (TranslationFile file = reader.getNextFile(); file != null; file = reader.getNextFile()) {
            String entry = file.getFilePath() + file.getFileName();
            if (file.getBinaryContent() != null) {
                result.put(entry, new String(file.getBinaryContent(), StandardCharsets.UTF_8));
            }
            if (file.getRawContent() != null) {
                result.put(entry, file.getRawContent());
            }
            for (reader.getNextPhrase(); !phrase.isEmpty(); reader.getNextPhrase()) {
                result.put(entry + " " + phrase.getKey(), phrase.getText());
            }
        }
        return result;
    }

    @Test
    public void translateWritesTheTranslatedJarAndLogsItsPhrases() throws Exception {
        assertEquals(0, run("createDB").status);
        archive("en", "base",
            EN + "about.dtd", "<!ENTITY about.title \"About\">\n<!ENTITY about.label 'Say \"hi\"'>\n"
                              + "<!ENTITY about.accesskey \"A\">\n<!ENTITY close.label \"Close window\">\n",
            EN + "messages.properties", "hello.message=Hello world\n");
        archive("fr-FR", "base",
            FR + "about.dtd", "<!ENTITY about.title \"\u00c0 propos\">\n<!ENTITY about.label 'Dis \"salut\"'>\n"
                              + "<!ENTITY about.accesskey \"P\">\n<!ENTITY close.label \"Fermer la fen\u00eatre\">\n",
            FR + "messages.properties", "hello.message=Bonjour l'\\u00e9t\\u00e9\n");
        archive("en", "other", EN + "menu.dtd", "<!ENTITY menu.accesskey \"N\">\n",
                EN + "about.dtd", "<!ENTITY newitem.accesskey \"N\">\n");
        archive("fr-FR", "other", FR + "menu.dtd", "<!ENTITY menu.accesskey \"M\">\n",
                FR + "about.dtd", "<!ENTITY newitem.accesskey \"O\">\n");
        File newer = makeJar(folder.newFile("newer.jar"),
            EN + "about.dtd", "<!ENTITY about.title \"About\">\n<!ENTITY about.label 'Say \"hi\"'>\n"
                              + "<!ENTITY newitem.accesskey \"N\">\n<!ENTITY about.heading \"Close window\">\n"
                              + "<!ENTITY brand.label \"Brand new text\">\n<!ENTITY brand.accesskey \"A\">\n"
                              + "<!ENTITY open.commandkey \"O\">\n",
            EN + "messages.properties", "hello.message=Hello world\n",
            EN + "icon.gif", GIF,
            EN + "contents.rdf", "<?xml version=\"1.0\"?>\n<RDF/>\n");
        File translated = new File(folder.getRoot(), "translated.jar");

        Run run = run("translate", newer.getPath(), translated.getPath(), "base", "log");

        assertEquals(run.output, 0, run.status);
        Map<String, String> expected = new TreeMap<>();
        expected.put(EN + "about.dtd about.title", "\u00c0 propos");        // attempt 1
        expected.put(EN + "about.dtd about.label", "Dis \"salut\"");        // attempt 1
        expected.put(EN + "about.dtd newitem.accesskey", "O");             // attempt 2, in other, not menu.dtd's
        expected.put(EN + "about.dtd about.heading", "Fermer la fen\u00eatre"); // attempt 3
        expected.put(EN + "about.dtd brand.label", "Brand new text");       // by hand
        expected.put(EN + "about.dtd brand.accesskey", "A");                // by hand, no attempt 3
        expected.put(EN + "about.dtd open.commandkey", "O");                // passed through
        expected.put(EN + "messages.properties hello.message", "Bonjour l'\u00e9t\u00e9");
        expected.put(EN + "icon.gif", GIF);
        expected.put(EN + "contents.rdf", "<?xml version=\"1.0\"?>\n<RDF/>\n");
        assertEquals(expected, readBack(translated));
        for (String count : new String[] {"source texts found : 8", "ignored command keys :1",
                                          "failed access keys translations 1", "preferred archive: 3",
                                          "Untranslated Texts: 4", "other archives : 1",
                                          "identical source text : 1", "Leaving possibly 2 strings"}) {
            assertTrue(count, run.output.contains(count));
        }
        assertEquals(Arrays.asList("about.heading|Close window|Fermer la fen\u00eatre",
                                   "about.label|Say \"hi\"|Dis \"salut\"", "about.title|About|\u00c0 propos",
                                   "brand.accesskey|A|null", "brand.label|Brand new text|null",
                                   "hello.message|Hello world|Bonjour l'\u00e9t\u00e9",
                                   "newitem.accesskey|N|O", "open.commandkey|O|null"),
            rows("select l.Label_Name, s.SourceString, t.TranslatedString from Installs as i"
                 + " join Installs_Labels_Source as ils on ils.Install_ID=i.Install_ID"
                 + " join Labels as l on l.Label_ID=ils.Label_ID"
                 + " join SourceTexts as s on s.SourceText_ID=ils.SourceText_ID"
                 + " left join Installs_Labels_Source_Target as ilst on ilst.Install_ID=i.Install_ID"
                 + " and ilst.Label_ID=ils.Label_ID and ilst.Lang_ID=?"
                 + " left join TranslatedTexts as t on t.TranslatedText_ID=ilst.TranslatedText_ID"
                 + " where i.Install_Name=? order by l.Label_Name", "fr-FR", "log"));
        // the archived labels keep their names and files
        assertEquals(Arrays.asList("base|about.dtd|about.accesskey", "base|about.dtd|about.label",
                                   "base|about.dtd|about.title", "base|about.dtd|close.label",
                                   "base|messages.properties|hello.message", "other|about.dtd|newitem.accesskey",
                                   "other|menu.dtd|menu.accesskey"),
            rows("select i.Install_Name, f.File_Name, l.Label_Name from Installs as i, Installs_Labels_Source as ils,"
                 + " Labels as l, Files as f where i.Install_Name<>? and ils.Install_ID=i.Install_ID"
                 + " and l.Label_ID=ils.Label_ID and f.File_ID=l.File_ID order by 1, 2, 3", "log"));
    }

    @Test
    public void anUnknownOrUnreadablePreferredInstallEndsTheRun() throws Exception {
        File newer = makeJar(folder.newFile("newer.jar"), EN + "about.dtd", "<!ENTITY about.title \"About\">\n");
        String translated = new File(folder.getRoot(), "translated.jar").getPath();
        assertEquals(0, run("createDB").status);

        Run unknown = run("translate", newer.getPath(), translated, "nosuch", "log");
        assertTrue(unknown.output, unknown.output.contains("Preferred Install Not Recognised!"));
        assertNotEquals(0, unknown.status);

        try (Connection dbConn = database(); Statement stmt = dbConn.createStatement()) {
            stmt.execute("DROP TABLE Installs");
        }
        Run unreadable = run("translate", newer.getPath(), translated, "base", "log");
        assertTrue(unreadable.output, unreadable.output.contains("Problem with retrieving the install id"));
        assertEquals(1, unreadable.status);
    }
}
