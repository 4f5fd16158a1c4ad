/*
 * Reads translation phrases from a MySQL database over JDBC, walking install, file and label rows
 * with cursors kept across calls. The constructor connects and, unless the install is "dummy",
 * queries every file that has labels in the named install. getNextFile advances that cursor,
 * builds a TranslationFile from the file's location and name, and opens a cursor over that file's
 * labels. getNextPhrase advances the label cursor and fills the shared SourcePhraseSingleton with
 * the source text (language "en") or the translated text for the wanted language. Any exception
 * prints its message and ends the process with status 1.
 */
package org.elsaLin.reader;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.elsaLin.SourcePhraseSingleton;
import org.elsaLin.TranslationFile;

/**
 * Callers must call setSourceLanguageCode and getNextFile before getNextPhrase, because the phrase
 * query needs wantedLanguage, presentInstallId, presentFileId and file_labels.
 */
public class mozDBReader extends translationsReader {
    private String destinationURL;
    private Connection dbConn;
    private Statement stmt;
    /**
     * Cursor over distinct (File_ID, Install_ID) rows for presentInstall, advanced once per
     * getNextFile call; it stays null for the "dummy" install.
     */
    private ResultSet install_Files;
    private Connection dbConn2;
    private Statement stmt2;
    /**
     * Label cursor for the current file, replaced by setupReadDBFile on each new file and advanced
     * once per getNextPhrase call.
     */
    private ResultSet file_labels;
    private Connection dbConn3;
    private Statement stmt3;

    private String presentInstall;
    private String presentFileName;
    private String presentFilePath;
    /**
     * Ids from the current install_Files row, concatenated into the later label and text queries.
     */
    private int presentInstallId; 
    private int presentFileId;

    /**
     * Null until setSourceLanguageCode runs; getNextPhrase calls equalsIgnoreCase on it, so a null
     * here raises an exception that the catch turns into an exit.
     */
    private String wantedLanguage;
    
    public mozDBReader(String install, String source) {
        super(install, source);
        destinationURL = source;

        this.presentInstall = install;

        try {
            // Loading the driver class by name registers it, so the getConnection calls below can
            // resolve the MySQL URL.
            Class.forName("org.gjt.mm.mysql.Driver").newInstance();
            dbConn = DriverManager.getConnection(destinationURL);
            dbConn2 = DriverManager.getConnection(destinationURL);            
            stmt = dbConn.createStatement();
            stmt2 = dbConn.createStatement();            
            stmt3 = dbConn.createStatement();

        
            if (!"dummy".equals(presentInstall)) { // "dummy" skips loading the install's files
                install_Files = initialiseInstallFilesFromDB();
            }
        } 
        catch (Exception e) {
            // A failed connection or query ends the JVM here, so callers never get a half-built
            // reader.
            System.out.println(e.getMessage());
            System.exit(1);
        }
    }
    
    public void setSourceLanguageCode(String languageCode) {
        wantedLanguage = languageCode;
    }
    
    public String getSourceLanguageCode() {
        return wantedLanguage;
    }
    
    /**
     * Joins Installs to Labels through the link table and then to Files; distinct collapses the
     * many labels of one file to a single row per file and install.
     */
    public ResultSet initialiseInstallFilesFromDB() throws SQLException {
        String strSQL="";
        
        strSQL = "select distinct f.File_ID, i.Install_ID from Files as f, Installs as i, ";
        strSQL += " Installs_Labels_Texts as ilt, Labels as l ";
        strSQL += " where i.Install_Name=?";
        strSQL += " and i.Install_ID=ilt.Install_ID";
        strSQL += " and ilt.Label_ID=l.Label_ID ";
        strSQL += " and l.File_ID=f.File_ID ";              

        PreparedStatement installStmt = dbConn.prepareStatement(strSQL);
        // The install name is bound as a parameter rather than concatenated into the SQL text.
        installStmt.setString(1, presentInstall);
        return installStmt.executeQuery();
    }
    
    /**
     * Returns null when the install cursor is exhausted or the file row is missing, which ends the
     * caller's file loop.
     */
    public TranslationFile getNextFile() {
        TranslationFile resultFile=null;
        ResultSet fileRecord = null;
        String strSQL="";
        
        try {
            if (install_Files.next()) {
                presentInstallId = install_Files.getInt("Install_ID");
                presentFileId = install_Files.getInt("File_ID");
                
                strSQL = "select File_Name, File_Location from Files ";
                strSQL += " where File_ID=" + presentFileId;
                fileRecord = stmt2.executeQuery(strSQL);
                if (fileRecord.next()) {
                    // Location and name are joined with no separator, so location "chrome/" and
                    // name "a.dtd" give "chrome/a.dtd".
                    String fileInfo = fileRecord.getString("File_Location") + fileRecord.getString("File_Name");
                    resultFile = new TranslationFile(fileInfo);
                    // Runs on stmt2, the statement that produced fileRecord; under JDBC that
                    // closes fileRecord, which is no longer needed once fileInfo is built.
                    setupReadDBFile();
                } else {
                    resultFile = null;
                }
            } else {
                resultFile = null;
            }
        } 
        catch (Exception e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
        return resultFile;
    }
    
    /**
     * Leaves the singleton empty when no labels are left or no text row matches, so callers can
     * test isEmpty to stop.
     */
    public void getNextPhrase() {
        String strSQL=null;
        ResultSet textRecord=null;
        int presentKey=0;
        PreparedStatement langStmt = null;
        
        // Clearing first means a label with no matching text yields an empty phrase instead of the
        // previous one.
        SourcePhraseSingleton.instance().reset();
        
        try {
            if (file_labels.next()) {
                presentKey = file_labels.getInt("Label_ID");

                // "en" in any letter case selects the source-text table; any other code reads
                // translated texts filtered by Lang_ID.
                if (wantedLanguage.equalsIgnoreCase("en")) {
                    strSQL = "select l.Label_Name, l.Label_ID, s.SourceString, s.SourceText_ID ";
                    strSQL += " from Labels as l, SourceTexts as s, ";
                    strSQL += " Installs_Labels_Texts as ilt, Installs as i";
                    // Both ids are ints, so concatenation puts plain numbers into the SQL.
                    strSQL += " where i.Install_ID=" + presentInstallId;
                    strSQL += " and i.Install_ID=ilt.Install_ID ";
                    strSQL += " and ilt.Label_ID=" + presentKey;
                    strSQL += " and ilt.SourceText_ID=s.SourceText_ID";   
                    textRecord = stmt3.executeQuery(strSQL);
                } else {
                    strSQL = "select l.Label_Name, l.Label_ID, t.TranslatedString, t.TranslatedText_ID  ";
                    strSQL += " from Labels as l, TranslatedTexts as t, ";
                    strSQL += " Installs_Labels_Texts as ilt, Installs as i";
                    strSQL += " where i.Install_ID=" + presentInstallId;
                    strSQL += " and i.Install_ID = ilt.Install_ID ";
                    strSQL += " and ilt.Label_ID=" + presentKey;
                    strSQL += " and ilt.TranslatedText_ID=t.TranslatedText_ID";
                    // Only the language code is bound as a parameter; the ids are already in the
                    // string.
                    strSQL += " and t.Lang_ID=?";                                  
                    langStmt = dbConn.prepareStatement(strSQL);
                    langStmt.setString(1, wantedLanguage);
                    textRecord = langStmt.executeQuery();
                }
                
                // Only the first matching text row is used even if several match.
                if (textRecord.next()) {
                    
                    String textString;
                    int anyId=0;
                    if (wantedLanguage.equalsIgnoreCase("en")) {
                        textString = textRecord.getString("SourceString");
                        anyId = textRecord.getInt("SourceText_ID");
                    } else {
                        textString = textRecord.getString("TranslatedString");
                        anyId = textRecord.getInt("TranslatedText_ID");
                    }
                    // Key and key id come from the label cursor, not from textRecord.
                    SourcePhraseSingleton.instance().phrase().setKey(file_labels.getString("Label_Name"));
                    SourcePhraseSingleton.instance().phrase().setKeyId(file_labels.getInt("Label_ID"));
                    SourcePhraseSingleton.instance().phrase().setText(textString);
                    SourcePhraseSingleton.instance().phrase().setTextId(anyId);
                    // For a non-"en" language the translated string and its id fill both the text
                    // and the translation fields.
                    if (!wantedLanguage.equalsIgnoreCase("en")) {
                        SourcePhraseSingleton.instance().phrase().setTranslation(textString);
                        SourcePhraseSingleton.instance().phrase().setTranslatedTextId(anyId);
                    }
                }
                if (langStmt != null) {
                    langStmt.close();
                }
            }
        }
        catch (Exception e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
        if (!SourcePhraseSingleton.instance().phrase().isEmpty()) {
            System.out.println("Read: "+ SourcePhraseSingleton.instance().phrase().getKey() + "(" +  SourcePhraseSingleton.instance().phrase().getKeyId() + ")");
        } else {
            System.out.println("MozDBRead::getNextPhrase = null");
            // Prints the last query built, which is null when the label cursor was already
            // exhausted.
            System.out.println(strSQL);
        }
    }
    
    private void setupReadDBFile() {
        String strSQL=null;
        
        try {
            strSQL = "select l.Label_ID, l.Label_Name from ";
            strSQL += " Labels as l, Files as f, Installs as i, Installs_Labels_Texts as ilt";
            strSQL += " where i.Install_ID = " + presentInstallId ;
            strSQL += " and f.File_ID = " + presentFileId ;
            strSQL += " and i.Install_ID = ilt.Install_ID ";
            strSQL += " and ilt.Label_ID=l.Label_ID ";
            strSQL += " and l.File_ID=f.File_ID ";
  
            file_labels = stmt2.executeQuery(strSQL);
        }
        catch (Exception e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Each name is followed by "\n", so installs "a" and "b" give "a\nb\n"; an empty table gives
     * "".
     */
    public String getAllInstallsInDBNames() {
        String result ="";
        String strSQL="";
        ResultSet rs=null;
        
        strSQL = "select Install_Name from Installs";
        try {
            rs = stmt.executeQuery(strSQL);
            while (rs.next()) {
                result += rs.getString("Install_Name") + "\n";
            }
        } 
        catch (Exception e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
        return result;
    }

}
