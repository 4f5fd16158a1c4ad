package org.elsaLin.writer;

import java.io.IOException;

import org.elsaLin.Phrase;
import org.elsaLin.TranslationFile;

/**
 * The twin of translationsReader: for each file, prepareExportFile, exportFile, exportPhrase for
 * each of its phrases, then concludeExportFile; close at the end.
 */
public abstract class translationsWriter {
    public abstract void prepareExportFile() throws IOException;
    public abstract void exportFile(TranslationFile currentFile) throws IOException;
    public abstract void exportPhrase(Phrase currentPhrase) throws IOException;
    public abstract void concludeExportFile() throws IOException;
    public abstract void close() throws IOException;

    public translationsWriter(String install, String destination) {}
}
