package org.elsaLin.writer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.elsaLin.Phrase;
import org.elsaLin.TranslationFile;

/**
 * Writes a translated jar, the twin of mozJarReader, each entry under its name in the source jar.
 * A .properties or .dtd entry gets its phrases' translations, a .gif entry its bytes and any other
 * entry its text.
 */
public class mozJarWriter extends translationsWriter {

    private JarOutputStream jos;

    /**
     * Collects the phrases of a .properties entry, which are written when the file is concluded.
     */
    private Properties prop = null;
    private boolean dtdFile = false;

    public mozJarWriter(String install, String destination) throws IOException {
        super(install, destination);
        jos = new JarOutputStream(new FileOutputStream(destination));
    }

    public void prepareExportFile() {
        prop = null;
        dtdFile = false;
    }

    public void exportFile(TranslationFile currentFile) throws IOException {
        String fileName = currentFile.getFileName();
        jos.putNextEntry(new JarEntry(currentFile.getFilePath() + fileName));
        if (fileName.endsWith(".properties")) {
            prop = new Properties();
        } else if (fileName.endsWith(".dtd")) {
            dtdFile = true;
        } else if (fileName.endsWith(".gif")) {
            jos.write(currentFile.getBinaryContent());
        } else {
            // mozJarReader decoded the text with the platform default charset
            jos.write(currentFile.getRawContent().getBytes());
        }
    }

    public void exportPhrase(Phrase currentPhrase) throws IOException {
        String text = currentPhrase.getTranslatedText();
        if (prop != null) {
            prop.setProperty(currentPhrase.getKey(), text);
        } else if (dtdFile) {
            // quoted with the quote kind that the text does not hold
            String quote = (text.indexOf('"') == -1) ? "\"" : "'";
            String entity = "<!ENTITY " + currentPhrase.getKey() + " " + quote + text + quote + ">\n";
            jos.write(entity.getBytes("UTF-8"));
        }
    }

    public void concludeExportFile() throws IOException {
        if (prop != null) {
            // ISO-8859-1 with backslash escapes, as Properties.load reads it back
            prop.store(jos, null);
        }
        jos.closeEntry();
    }

    public void close() throws IOException {
        jos.close();
    }
}
