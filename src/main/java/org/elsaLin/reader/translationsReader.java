/*
 * Abstract contract for the jar and database readers: iterate files with getNextFile, then phrases
 * with getNextPhrase; the constructor ignores its arguments.
 */
package org.elsaLin.reader;

import java.io.IOException;

import org.elsaLin.TranslationFile;

public abstract class translationsReader {
    public abstract TranslationFile getNextFile() throws IOException;
    public abstract void getNextPhrase() throws IOException;
    public abstract void setSourceLanguageCode(String languageCode);
    public abstract String getSourceLanguageCode();

    public translationsReader(String install, String source) {}
}
