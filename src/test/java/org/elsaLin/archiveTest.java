/*
 * Drives the archive command end to end: it builds small locale jars, runs createDB and archive in
 * a child JVM through elsaLinTestSupport, then checks the database tables with SQL. The first test
 * archives an English jar and its French twin into one install, then checks labels, source texts,
 * translations and per-file statistics. The second test drives mozJarReader directly and checks
 * that no descriptor stays open on the jar or on a path containing MTT_. The third test checks the
 * exit status and message for a short argument list.
 */
package org.elsaLin;

import static org.elsaLin.elsaLinTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.elsaLin.reader.mozJarReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The archive command: an English jar, then its translation, into one install.
 */
public class archiveTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void archiveStoresTheSourceTextsThenTheTranslations() throws Exception {
        // The English about.dtd holds the cases the reader must handle: a comment that yields no
        // label, a single-quoted value holding double quotes, an empty value, an access key, and
        // an entity split over two lines whose source text is expected as "Read me".
        File english = makeJar(folder.newFile("en-US.jar"),
            "locale/en-US/global/about.dtd",
            "<!-- LOCALIZATION NOTE: the about box -->\n"
            + "<!ENTITY about.title \"About\">\n<!ENTITY about.label 'Say \"hi\"'>\n"
            + "<!ENTITY about.empty \"\">\n<!ENTITY about.accesskey \"A\">\n<!ENTITY about.note\n  \"Read me\">\n",
            "locale/en-US/global/messages.properties", "hello.message=Hello world\n");
        File french = makeJar(folder.newFile("fr-FR.jar"),
            "locale/fr-FR/global/about.dtd",
            "<!ENTITY about.title \"\u00c0 propos\">\n<!ENTITY about.label 'Dis \"salut\"'>\n"
            + "<!ENTITY about.accesskey \"P\">\r\n<!ENTITY about.note\r\n  \"Lisez-moi\">\r\n",
            "locale/fr-FR/global/messages.properties", "hello.message=Bonjour l'\\u00e9t\\u00e9\n");
        assertEquals(0, run("createDB").status);

        // English goes first, so that each French text can find its source text through the label
        // already stored under the same install.
        Run en = run("archive", "en", english.getPath(), "base");
        assertEquals(en.output, 0, en.status);
        Run fr = run("archive", "fr-FR", french.getPath(), "base");
        assertEquals(fr.output, 0, fr.status);

        // Both archive runs share the one Installs row named base.
        assertEquals(Arrays.asList("base"), rows("select Install_Name from Installs"));
        // Only the two en-US file rows carry a name, so the French run adds no named Files rows of
        // its own.
        assertEquals(Arrays.asList("about.dtd|locale/en-US/global/", "messages.properties|locale/en-US/global/"),
            rows("select File_Name, File_Location from Files where File_Name<>'' order by File_Name"));
        // Six labels are expected, about.empty among them with an empty source string; the comment
        // line yields none.
        assertEquals(Arrays.asList("about.accesskey|A|about.dtd", "about.empty||about.dtd",
                                   "about.label|Say \"hi\"|about.dtd", "about.note|Read me|about.dtd",
                                   "about.title|About|about.dtd",
                                   "hello.message|Hello world|messages.properties"),
            rows("select l.Label_Name, s.SourceString, f.File_Name from Installs as i, Installs_Labels_Source as ils,"
                 + " Labels as l, SourceTexts as s, Files as f where i.Install_Name=? and ils.Install_ID=i.Install_ID"
                 + " and l.Label_ID=ils.Label_ID and s.SourceText_ID=ils.SourceText_ID and f.File_ID=l.File_ID"
                 + " order by l.Label_Name", "base"));
        // about.empty has no French entity and so has no row; each other label gets its French
        // text with Quality_ID 3, the Archived Translation row that elsaLinTest checks, and
        // language fr-FR.
        assertEquals(Arrays.asList("about.accesskey|A|P|3|fr-FR", "about.label|Say \"hi\"|Dis \"salut\"|3|fr-FR",
                                   "about.note|Read me|Lisez-moi|3|fr-FR", "about.title|About|\u00c0 propos|3|fr-FR",
                                   "hello.message|Hello world|Bonjour l'\u00e9t\u00e9|3|fr-FR"),
            rows("select l.Label_Name, s.SourceString, t.TranslatedString, t.Quality_ID, t.Lang_ID"
                 + " from Installs as i, Installs_Labels_Source_Target as ilst, Labels as l, SourceTexts as s,"
                 + " TranslatedTexts as t where i.Install_Name=? and ilst.Install_ID=i.Install_ID"
                 + " and l.Label_ID=ilst.Label_ID and s.SourceText_ID=ilst.SourceText_ID"
                 + " and t.TranslatedText_ID=ilst.TranslatedText_ID order by l.Label_Name", "base"));
        // about.dtd: five labels, three texts and an access key translated, all accepted
        assertEquals(Arrays.asList("about.dtd|5|3|3|1|1|1", "messages.properties|1|1|1|0|0|0"),
            rows("select f.File_Name, fs.Total_Labels, fs.Proposed_Translations, fs.Accepted_Translations,"
                 + " fs.Total_AccessKeys, fs.Proposed_AccessKeys, fs.Accepted_AccessKeys"
                 + " from Files_Statistics as fs, Files as f where f.File_ID=fs.File_ID and fs.Lang_ID=?"
                 + " order by f.File_Name", "fr-FR"));
    }

    @Test
    public void readingAJarToItsEndLeavesNoFileOpen() throws Exception {
        // contents.rdf holds no phrases and sits between two .dtd entries, so the reader moves
        // past files it has only partly read, and last.dtd is still unfinished when the jar runs
        // out.
        File jar = makeJar(folder.newFile("open.jar"),
            "locale/en-US/global/about.dtd", "<!ENTITY about.title \"About\">\n<!ENTITY about.label \"Label\">\n",
            "locale/en-US/global/contents.rdf", "<RDF/>\n",
            "locale/en-US/global/last.dtd", "<!ENTITY last.title \"Last\">\n<!ENTITY last.label \"Label\">\n");
        mozJarReader reader = new mozJarReader("read", jar.getPath());
        reader.setSourceLanguageCode("en");
        // each .dtd is left after its first phrase
        for (TranslationFile file = reader.getNextFile(); file != null; file = reader.getNextFile()) {
            reader.getNextPhrase();
        }

        List<String> open = new ArrayList<>();
        // Lists this JVM's open descriptors through /proc/self/fd, so the check needs Linux; each
        // entry is a link to the file it holds.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // A descriptor that closes after the listing, such as the one listFiles used,
                // throws here and is skipped.
                String target = Files.readSymbolicLink(fd.toPath()).toString();
                if (target.equals(jar.getPath()) || target.contains("MTT_")) {
                    open.add(target);
                }
            } catch (IOException closedMeanwhile) {
            }
        }
        // Comparing to an empty list makes a failure print the paths that are still open.
        assertEquals(new ArrayList<String>(), open);
    }

    @Test
    public void archiveWithAnArgumentMissingExitsWithStatus1() throws Exception {
        // Only three arguments are given where archive also needs the install name.
        Run archived = run("archive", "en", "en-US.jar");

        assertEquals(1, archived.status);
        // The whole output is the ArrayIndexOutOfBoundsException message for index 3, with no
        // stack trace.
        assertEquals("Index 3 out of bounds for length 3\n", archived.output);
    }
}
