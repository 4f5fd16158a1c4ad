package org.elsaLin;

import org.elsaLin.reader.mozDBReader;
import org.elsaLin.reader.mozJarReader;
import org.elsaLin.reader.translationsReader;
import org.elsaLin.writer.mozDBCreate;
import org.elsaLin.writer.mozDBWriter;
import org.elsaLin.writer.mozJarWriter;
import org.elsaLin.writer.translationsWriter;

/**
 * Carries out the commands of elsaLin.main, with the settings of elsaLin.properties.
 */
public class commandCenter {

    public commandCenter(String command) {}

    private String getProperty(String keyName) {
        return elsaLinConfigurationProperties.instance().getProperty(keyName);
    }

    /**
     * Drops and creates every table of the database, with the translatorName setting as the
     * administrator's login and translatorLanguage as the administrator's language.
     */
    public void createTranslationsDatabase() {
        mozDBCreate dbCreate = new mozDBCreate(getProperty("databaseURL"),
                                               getProperty("translatorName"),
                                               getProperty("translatorLanguage"));
        dbCreate.createDB();
    }

    /**
     * Prints the name of every install in the database.
     */
    public void doShowArchivesCommand() {
        mozDBReader dbReader = new mozDBReader("dummy", getProperty("databaseURL"));
        System.out.print(dbReader.getAllInstallsInDBNames());
    }

    /**
     * Stores every phrase of a locale jar in the language languageCode under the install
     * archiveName. The English jar must be archived into the install first: a translation finds its
     * source text through it.
     */
    public void doArchiveCommand(String sourceFile, String languageCode, String archiveName)
        throws Exception {
        translationsReader reader = new mozJarReader(archiveName, sourceFile);
        reader.setSourceLanguageCode(languageCode);
        mozDBWriter writer = new mozDBWriter(archiveName, getProperty("databaseURL"));
        writer.setTargetLanguageCode(languageCode);

        Phrase phrase = SourcePhraseSingleton.instance().phrase();
        TranslationFile file = reader.getNextFile();
        while (file != null) {
            writer.prepareExportFile();
            writer.exportFile(file);
            reader.getNextPhrase();
            while (!phrase.isEmpty()) {
                phrase.setTranslationQuality(elsaLin.ARCHIVEDTRANSLATION_QUALITYID, "Archived Translation");
                writer.exportPhrase(phrase);
                reader.getNextPhrase();
            }
            writer.concludeExportFile();
            file = reader.getNextFile();
        }
        writer.close();
    }

    /**
     * Translates every phrase of a locale jar from the database into destFile, preferring the
     * translations of the install preferredArchiveDictionary, and logs each phrase into the install
     * logDatabaseDBInstall.
     */
    public void doTranslateCommand(String sourceFile, String destFile,
                                   String preferredArchiveDictionary,
                                   String logDatabaseDBInstall) throws Exception {
        String databaseURL = getProperty("databaseURL");
        String sourceLanguage = getProperty("sourceLanguage");
        String translatorLanguage = getProperty("translatorLanguage");

        translationsReader reader = new mozJarReader(logDatabaseDBInstall, sourceFile);
        reader.setSourceLanguageCode(sourceLanguage);
        translator myTranslator = new translator(databaseURL, sourceLanguage, translatorLanguage);
        myTranslator.setPreferredInstall(preferredArchiveDictionary);
        myTranslator.logTranslationsToDB(logDatabaseDBInstall, databaseURL, translatorLanguage);
        translationsWriter writer = new mozJarWriter(logDatabaseDBInstall, destFile);

        Phrase sourcePhrase = SourcePhraseSingleton.instance().phrase();
        TranslationFile file = reader.getNextFile();
        while (file != null) {
            writer.prepareExportFile();
            writer.exportFile(file);
            myTranslator.setTranslatedFile(file);
            reader.getNextPhrase();
            while (!sourcePhrase.isEmpty()) {
                Phrase translatedPhrase = new Phrase();
                myTranslator.translatePhrase(sourcePhrase, translatedPhrase);
                writer.exportPhrase(translatedPhrase);
                reader.getNextPhrase();
            }
            writer.concludeExportFile();
            file = reader.getNextFile();
        }
        writer.close();
        myTranslator.report();
    }
}
