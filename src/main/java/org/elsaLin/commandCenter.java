package org.elsaLin;

import org.elsaLin.reader.mozDBReader;
import org.elsaLin.writer.mozDBCreate;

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

    public void doArchiveCommand(String sourceFile, String languageCode, String archiveName)
        throws Exception {
    }

    public void doTranslateCommand(String sourceFile, String destFile,
                                   String preferredArchiveDictionary,
                                   String logDatabaseDBInstall) throws Exception {
    }
}
