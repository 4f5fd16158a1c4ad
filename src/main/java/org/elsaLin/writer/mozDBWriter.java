/*
 * Writes parsed translation data into a MySQL schema of installs, files, labels, source texts and
 * translated texts, then summarises it. The constructor connects, resolves the translator and the
 * install row, and prepares the statements that are reused for every phrase; setTargetLanguageCode
 * must be called before any phrase is written. Each exportFile call fixes the file id that the
 * following exportPhrase calls attach their labels to, and each phrase is written either as an
 * English source text or as a translation linked to its source. close prints the counters,
 * rebuilds per-file statistics for non-English runs and closes the connection. Most database
 * failures print a message and end the process.
 */
package org.elsaLin.writer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.elsaLin.Phrase;
import org.elsaLin.TranslationFile;
import org.elsaLin.elsaLin;
import org.elsaLin.elsaLinConfigurationProperties;

public class mozDBWriter extends translationsWriter {

  /**
   * JDBC URL the connection is opened with; it is kept only for the constructor's getConnection
   * call.
   */
  private String destinationURL;
  private String languageCode, presentInstall;
  private String presentFileName, presentFilePath;
  /**
   * Single connection shared by every method; close() is the only place it is released.
   */
  private Connection dbConn;
  /**
   * Plain statement reused for the queries that need no bound values; re-executing it closes the
   * result set it returned before, so each caller must finish reading a result before the next
   * query runs on it.
   */
  private Statement stmt;
  /**
   * Prepared once in the constructor and rebound for every phrase, so a phrase export costs no new
   * statement.
   */
  private PreparedStatement prepSourceTextExport, 
                            prepNewSourceTextSearch, 
                            prepTranslatedTextExport,
                            prepTranslatedTextSearch;
  /**
   * presentInstallId is fixed in the constructor; presentFileId stays 0 until the first file whose
   * path is long enough to be stored, and otherwise keeps the last stored file's id.
   */
  private int presentInstallId, presentFileId ;
  /**
   * Running totals that close() prints in its summary; they are never reset.
   */
  private int numberOfNewFiles = 0,
              numberOfTextsInserted = 0, 
              numberOfTextsUpdated = 0, 
              numberOfTranslatedTextsInserted = 0;
  /**
   * Resolved once in the constructor and written into every translation link row and used in every
   * translation lookup.
   */
  private int translatorId = 0;


  public mozDBWriter(String install, String destDBURL) {
    super(install, destDBURL);
    String strSQL = new String();
    presentInstall = install;
    presentFileName = "";
    presentFilePath = "";
    destinationURL = destDBURL;
    try {
      // Loads the MySQL driver class by name so DriverManager can find a driver for the URL on the
      // next line.
      Class.forName("org.gjt.mm.mysql.Driver").newInstance();
      dbConn = DriverManager.getConnection(destinationURL);
      stmt = dbConn.createStatement();
      stmt.setEscapeProcessing(true); // allow for escape() statements
      // Translator and install are resolved before any statement is prepared, because both ids are
      // baked into later queries.
      translatorId = getTranslatorId(); 
      exportInstall();
      strSQL = "select SourceText_ID ";
      strSQL += " from SourceTexts ";
      strSQL += " where SourceString=?";
      // Looks up a source text by its exact string; the first matching row wins.
      prepNewSourceTextSearch = dbConn.prepareStatement(strSQL);
      // REPLACE deletes any row clashing on a unique key and inserts the new one, so writing an
      // existing id overwrites that row instead of failing.
      strSQL = "replace into SourceTexts (SourceText_ID,SourceString,SourceComment) ";
      strSQL += " values (?,?,?)";
      prepSourceTextExport = dbConn.prepareStatement(strSQL);
      strSQL = "replace into TranslatedTexts (TranslatedText_ID, Lang_ID, TranslatedString, TranslatedComment, Status_ID, Quality_ID)";
      strSQL += " values (?,?,?,?,?,?)";
      prepTranslatedTextExport = dbConn.prepareStatement(strSQL);
    }
    catch (Exception e) {
      // Any failure while connecting or preparing ends the process, so no other method runs
      // without a connection.
      System.out.println(e.getMessage());
      System.exit(1);
    }
  }

  public String getTargetLanguageCode() {
    return languageCode;
  }

  /**
   * Must be called before exportPhrase and close, which both call equalsIgnoreCase on this value;
   * "en" in any case selects the source-text path.
   */
  public void setTargetLanguageCode(String targetLanguage) {
    languageCode = targetLanguage;
  }

  private void exportInstall() throws SQLException {
    String strSQL = new String();
    // Finds the install by name; when none exists a new row is created so presentInstallId is
    // always set after construction succeeds.
    strSQL = "select Install_ID from Installs where Install_Name=?";
    PreparedStatement installSearch = dbConn.prepareStatement(strSQL);
    installSearch.setString(1, presentInstall);
    ResultSet rs = installSearch.executeQuery();
    if (rs.next()) {
      presentInstallId = rs.getInt("Install_ID");
    }
    else {
      // Next id is max + 1; on an empty table max is NULL, getInt returns 0, and the id is bumped
      // to 1. With ids up to 7 the new install gets 8.
      strSQL = "select max(Install_ID) + 1 as maxInstallId from Installs";
      ResultSet rs2 = stmt.executeQuery(strSQL);
      if (rs2.next()) {
        int newInstallId = rs2.getInt("maxInstallId");
        if (newInstallId == 0)
          newInstallId++;
        strSQL = "insert into Installs (Install_ID, Install_Name) values";
        strSQL += "(" + newInstallId + ",?)";
        PreparedStatement installInsert = dbConn.prepareStatement(strSQL);
        installInsert.setString(1, presentInstall);
        installInsert.executeUpdate();
        installInsert.close();
        presentInstallId = newInstallId;
      }
    }
    installSearch.close();
  }

  /**
   * The file row is committed first, and the name and path are remembered only if that succeeds;
   * any exception ends the process.
   */
  public void exportFile(TranslationFile currentFile) {
    try {
      commitFileInfoToDB(currentFile);
      presentFileName = currentFile.getFileName();
      presentFilePath = currentFile.getFilePath();
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    }
  }

  private void commitFileInfoToDB(TranslationFile currentFile) throws SQLException {
    String strSQL = new String();
    int fileId = 0;
    // Paths of 14 characters or fewer are not stored and presentFileId keeps its previous value,
    // so labels of such a file attach to the last stored file (or to 0 before any).
    if (currentFile.getFilePath().length() > 14) {
      // An existing row is reused so rerunning an import does not create duplicate files; a new id
      // is taken only when the lookup returns 0.
      fileId = getAnyExistingFileId(currentFile);
      if (fileId == 0) {
        fileId = getNewId("File_ID", "Files");
        numberOfNewFiles++;
        strSQL = "replace into Files (File_ID, File_Name, File_Location) ";
        strSQL += " values (" + fileId + ",?";
        strSQL += " ,?)";
        PreparedStatement fileInsert = dbConn.prepareStatement(strSQL);
        fileInsert.setString(1, currentFile.getFileName());
        fileInsert.setString(2, currentFile.getFilePath());
        fileInsert.executeUpdate();
        fileInsert.close();
      }
      presentFileId = fileId;
    }
  }

  /**
   * Shared id allocator: returns max(attribute) + 1, or 1 when the table is empty. Attribute and
   * table are concatenated into the SQL, so callers pass fixed column and table names only.
   */
  private int getNewId(String attribute, String table) throws SQLException {
    int newId = 0;
    String strSQL = "select max(" + attribute +") + 1 as maxId from " + table;
    ResultSet rs = stmt.executeQuery(strSQL);
    if (rs.next()) {
      newId = rs.getInt("maxId");
      if (newId == 0)
        newId++;
    }
    return newId;
  }

  private int getAnyExistingFileId(TranslationFile currentFile) throws SQLException {
    // This is a nasty method to make sure containing directory matches since 
    // file name might not be unique,e.g, em-menu.xulln also exists under en-US
    int fileId = 0;
    boolean continueLoop = true;
    String fileLocation = "";
    // Only called for paths longer than 14 characters, so substring(14) cannot throw here; for a
    // 20-character path the last 6 characters become the LIKE pattern.
    String localDirectory = currentFile.getFilePath().substring(14); //skip locales dir
    String strSQL = "select File_ID, File_Location from Files ";
    strSQL += " where File_Name=?";
    strSQL += " and File_Location like ?";
    PreparedStatement fileSearch = dbConn.prepareStatement(strSQL);
    fileSearch.setString(1, currentFile.getFileName());
    // The LIKE match is loose, so each candidate row is checked again below against the full path.
    fileSearch.setString(2, "%" + localDirectory + "%");
    ResultSet rs = fileSearch.executeQuery();
    // The loop stops at the first row whose stored location, after its first 14 characters, is a
    // suffix of the current path; stored locations shorter than 14 characters make substring
    // throw, which exportFile turns into an exit.
    while (rs.next() && continueLoop)
    {
      fileLocation = rs.getString("File_Location");
      if (currentFile.getFilePath().length() > 14) {
        if (currentFile.getFilePath().endsWith(fileLocation.substring(14))) { 
          fileId = rs.getInt("File_ID");
          continueLoop = false;
        }
      }
    }
    fileSearch.close();
    return fileId;
  }

  /**
   * Writes one phrase for the current file and install: the label first, then either the source
   * text (English run) or the translation linked to its source.
   */
  public void exportPhrase(Phrase currentPhrase) {
    int labelId = 0, sourceTextId = 0, translatedTextId = 0;
    try {
      // The label id is stored back on the phrase so a later export of the same object skips the
      // lookup.
      labelId = exportLabels(currentPhrase);
      // Update Phrase DB Info into in-memory pharase object for later use
      currentPhrase.setKeyId(labelId);
      if (languageCode.equalsIgnoreCase("en")) {
        sourceTextId = exportSourceTexts(currentPhrase, labelId);
        updateInstallsLabelsSources (labelId, sourceTextId);
      }
      else {
        // A non-English phrase may arrive without a source id; it is then fetched through the
        // install's label-to-source link, which also replaces the phrase text with the stored
        // source string.
        sourceTextId =  currentPhrase.getTextId();
        if (sourceTextId == 0) {
          getTranslatedTextsSource (currentPhrase);
          sourceTextId = currentPhrase.getTextId();
        }
        // A return of 0 means no translation row was written, so no link row is created for it.
        translatedTextId = exportTranslatedText (currentPhrase, sourceTextId);
        if (translatedTextId != 0)
          updateInstallsLabelsSourcesTargets(labelId, sourceTextId, translatedTextId);
      }
      // A zero source id here means the label had no source linked in this install; the phrase is
      // still reported as written below.
      if (sourceTextId == 0)
        System.out.println("SourceTextID=0 - " + currentPhrase.getKey() + " : " + currentPhrase.getText());
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    }
    System.out.println("Wrote: " + currentPhrase.getKey() + "(" + labelId +")");
  }

  private int exportLabels(Phrase currentPhrase) throws SQLException {
    String strSQL = new String();
    // Id preference: the one already on the phrase, then a label with the same key in the present
    // file, then a freshly allocated id.
    int labelId = currentPhrase.getKeyId();
    if (labelId == 0) 
      labelId = getAnyLabelId(currentPhrase);
    if (labelId == 0) 
      labelId = getNewId("Label_ID", "Labels");
    // REPLACE rewrites the label row, so the key name and file id are refreshed even when the id
    // already existed.
    strSQL = "replace into Labels (File_ID, Label_ID, Label_Name) ";
    strSQL += " values (" + presentFileId + ",'" + labelId + "'";
    strSQL += " ,?)";
    PreparedStatement labelExport = dbConn.prepareStatement(strSQL);
    labelExport.setString(1, currentPhrase.getKey());
    labelExport.executeUpdate();
    labelExport.close();
    return labelId;
  }

  /**
   * Matches the key only within presentFileId, so the same key in two files gets two labels;
   * returns 0 when none match.
   */
  private int  getAnyLabelId(Phrase currentPhrase) throws SQLException {
    // Looks up the label id of the phrase's key within the present file
    int labelId = 0;
    String strSQL = "select l.Label_ID from Labels as l ";
    strSQL += " where l.File_ID=" + presentFileId;
    strSQL += " and l.Label_Name=?";
    PreparedStatement labelSearch = dbConn.prepareStatement(strSQL);
    labelSearch.setString(1, currentPhrase.getKey());
    ResultSet rs = labelSearch.executeQuery();
    if (rs.next()) {
      labelId = rs.getInt("Label_ID");
    }
    labelSearch.close();
    return labelId;
  }

  private int exportSourceTexts(Phrase currentPhrase, int labelId) throws SQLException {
    // Id preference: the phrase's own id, then an existing row with the same string, then a new
    // id. Only the new-id case counts as an insert; the other two count as updates.
    int sourceTextId = currentPhrase.getTextId();
    if (sourceTextId == 0) { 
      sourceTextId = getAnySourceTextID(currentPhrase);
    }
    if (sourceTextId == 0) {
      sourceTextId = getNewId("SourceText_ID", "SourceTexts");
      numberOfTextsInserted++;
    }
    else {
      numberOfTextsUpdated++;
    }
    prepSourceTextExport.setInt(1, sourceTextId);
    prepSourceTextExport.setString(2, this.replaceQuote(currentPhrase.getText()));
    // Every source text written by this class carries this fixed comment, replacing whatever
    // comment the row had.
    prepSourceTextExport.setString(3, "[ELSALIN] Archive" );
    prepSourceTextExport.executeUpdate();
    return sourceTextId;
  }

  /**
   * Exact string match through the prepared search; returns the first id found or 0.
   */
  private int getAnySourceTextID(Phrase currentPhrase) throws SQLException {
    int intSourceTextId = 0;
    prepNewSourceTextSearch.setString(1,replaceQuote(currentPhrase.getText()));
    ResultSet rs = prepNewSourceTextSearch.executeQuery();
    if (rs.next()) {
      intSourceTextId = rs.getInt("SourceText_ID");
    }
    return intSourceTextId;
  }

  private void getTranslatedTextsSource(Phrase currentPhrase) throws SQLException {
    String strSQL = new String();
    ResultSet rs = null;
    // Joins the install's label-to-source link with the source table; if no link exists the phrase
    // is left unchanged and its text id stays 0.
    strSQL = "select s.SourceString, ils.SourceText_ID from Installs_Labels_Source as ils , SourceTexts as s ";
    strSQL += " where ils.Label_ID=" + currentPhrase.getKeyId();
    strSQL += " and ils.Install_ID=" + presentInstallId;
    strSQL += " and ils.SourceText_ID=s.SourceText_ID";
    rs = stmt.executeQuery(strSQL);
    if (rs.next()) {
      currentPhrase.setTextId(rs.getInt("SourceText_ID"));
      currentPhrase.setText(rs.getString("SourceString"));
    }
  }

  private int exportTranslatedText (Phrase currentPhrase, int sourceTextId) 
    throws SQLException 
  {
    int translatedTextId = 0, statusID = 0;
    String comment = "";
    // A translation equal to the source text, ignoring case, is skipped and 0 is returned; for
    // example source "File" with translation "file" writes nothing.
    if (!currentPhrase.getText().equalsIgnoreCase(currentPhrase.getTranslatedText())
          && (languageCode != "en"))
    {
      // Status 2 marks a phrase still needing translation, status 1 an archived one; the comment
      // text follows the same split.
      if (currentPhrase.isTranslationNeeded()) {
          statusID = 2;
          comment = "[ELSALIN] " + "Translation Needed";
      }
      else {
          comment = "[ELSALIN] " + "Translation Archived";
          statusID = 1;
      }
      // Id preference: the phrase's own translated id, then an existing link for this install,
      // label, source, language and translator, then a new id.
      translatedTextId = currentPhrase.getTranslatedTextId(); // Back from DB
      if (translatedTextId == 0)
        translatedTextId = getAnyTranslatedTextID(currentPhrase, sourceTextId);
      if (translatedTextId == 0)
        translatedTextId = getNewId("TranslatedText_ID", "TranslatedTexts");
      prepTranslatedTextExport.setInt(1, translatedTextId);
      prepTranslatedTextExport.setString(2, languageCode);
      prepTranslatedTextExport.setString(3, replaceQuote(currentPhrase.getTranslatedText()));
      prepTranslatedTextExport.setString(4, comment);
      prepTranslatedTextExport.setInt(5, statusID );
      prepTranslatedTextExport.setInt(6, currentPhrase.getTranslationQuality());
      prepTranslatedTextExport.executeUpdate();
      // Counted on every write, including rewrites of an existing id.
      numberOfTranslatedTextsInserted++;
    }
    return translatedTextId;
  }

  /**
   * Returns the first translated id linked for this install, label, source, language and
   * translator, or 0. A differing stored string, ignoring case, is only printed; the old id is
   * still returned so the caller overwrites that row.
   */
  private int getAnyTranslatedTextID (Phrase currentPhrase, int sourceTextId) 
    throws SQLException 
  {
    String strSQL = new String();
    int intTranslatedTextId = 0;
    strSQL = "select ilst.TranslatedText_ID, t.TranslatedString from " 
      + "Installs_Labels_Source_Target as ilst, " 
      + "TranslatedTexts as t ";
    strSQL += " where ilst.Install_ID=" + presentInstallId;
    strSQL += " and ilst.Label_ID=" + currentPhrase.getKeyId();
    // Reads the source id from the phrase; in exportPhrase this is the same value passed as
    // sourceTextId.
    strSQL += " and ilst.SourceText_ID=" + currentPhrase.getTextId();
    strSQL += " and ilst.Lang_ID=?";
    strSQL += " and ilst.Translator_ID=" + translatorId;
    strSQL += " and ilst.TranslatedText_ID = t.TranslatedText_ID";
    PreparedStatement translatedTextSearch = dbConn.prepareStatement(strSQL);
    translatedTextSearch.setString(1, languageCode);
    ResultSet rs = translatedTextSearch.executeQuery();
    if (rs.next()) {
      intTranslatedTextId = rs.getInt("TranslatedText_ID");
      String originalText = rs.getString("TranslatedString");
      if (!originalText.equalsIgnoreCase(currentPhrase.getTranslatedText())) {
        System.out.println("**** Updated Translation, Text_ID: " + intTranslatedTextId);
        System.out.println(currentPhrase.getTranslatedText());
        System.out.println(originalText);
      }
    }
    translatedTextSearch.close();
    return intTranslatedTextId;
  }

  private void updateInstallsLabelsSources (int labelId, int sourceTextId ) 
    throws SQLException 
  {
    String strSQL = new String();
    // Links label to source for the present install; REPLACE means a rerun rewrites a clashing row
    // rather than failing on it.
    strSQL = "replace into Installs_Labels_Source (Install_ID, Label_ID, SourceText_ID) ";
    strSQL += " values (" + presentInstallId + "," + labelId + ","+  sourceTextId + ")";
    stmt.executeUpdate(strSQL);
  }

  private void updateInstallsLabelsSourcesTargets (int labelId, int sourceTextId, int translatedTextId ) throws SQLException {
    String strSQL = new String();
    // Links label, source and translation for the present install, the target language and the
    // translator; these rows feed the translation statistics.
    strSQL = "replace into Installs_Labels_Source_Target (Install_ID, Label_ID, SourceText_ID, TranslatedText_ID, Lang_ID, Translator_ID) ";
    strSQL += " values (" + presentInstallId + "," + labelId + ","+  sourceTextId 
      + "," + translatedTextId + ",?," + translatorId + ")";
    PreparedStatement targetExport = dbConn.prepareStatement(strSQL);
    targetExport.setString(1, languageCode);
    targetExport.executeUpdate();
    targetExport.close();
  }

  /**
   * Rebuilds the string one character at a time and returns the result; a null argument throws
   * inside the try, which ends the process.
   */
  private String replaceQuote(String someText) {
    String resultText = "";
    try {
         for (int i = 0; i < someText.length(); i++) {
         String ch = someText.substring(i, i+1);
         if (ch.equalsIgnoreCase("'")) {
           resultText = resultText + "'";
         }
         else {
          resultText = resultText + ch;
         }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    }
    return resultText;
  }

  public void concludeExportFile() {
  }

  public void prepareExportFile() {
  }

  /**
   * The login matches as a substring, and the first row returned wins. If no row matches, or on a
   * database error, the process exits.
   */
  private int getTranslatorId () {
    // An absent property is concatenated as the text "null", giving the pattern "%null%".
    String enteredTranslator = elsaLinConfigurationProperties.instance().getProperty("translatorName");
    int translatorId = 0;
    String strSQL = new String();
    ResultSet rs = null;
    try {
      strSQL = "select Translator_ID from Translators ";
      strSQL += " where Translator_Login like ?";
      PreparedStatement translatorSearch = dbConn.prepareStatement(strSQL);
      translatorSearch.setString(1, "%" + enteredTranslator + "%");
      rs = translatorSearch.executeQuery();
      while (rs.next()) {
        translatorId = rs.getInt("Translator_ID");
        // Returning from inside the loop means only the first row is read, so a login matching
        // several translators yields whichever row the database returns first.
        translatorSearch.close();
        return translatorId;
      }
      System.out.println("Translator Login+Password Not Found");
      System.exit(1);
    }
    catch (Exception e) {
      System.out.println("Trouble getting log in information from database ");
      System.exit(1);
    }
    // Reached only if System.exit above does not end the process; callers rely on the exits and
    // never see this 0.
    return 0;
  }	

  /**
   * Reads one line from standard input after a prompt; a read failure ends the process.
   */
  private String getTranslatorNameFromCommandLine () {
    System.out.print("Enter your name: ");
    BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
    String userName = null;
    try {
      userName = br.readLine();
    } catch (IOException ioe) {
       System.out.println("IO error trying to read your name!");
       System.exit(1);
    }
    return userName;
  }

  /**
   * Reads one line from standard input after a prompt; the text is echoed as typed.
   */
  private String getTranslatorPasswordFromCommandLine () {
    System.out.print("Password: ");
    BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
    String password = null;
    try {
      password = br.readLine();
    } catch (IOException ioe) {
       System.out.println("IO error trying to read your password!");
       System.exit(1);
    }
    return password;
  }

  public boolean needTranslatorObject() {
    return true;
  }

  /**
   * Prints the counters, builds statistics for non-English runs and closes the connection; the
   * language must have been set or the equalsIgnoreCase call throws.
   */
  public void close() {
    System.out.println("");
    System.out.println("");
    System.out.println("Summary Of ElsaLin Writing To SQL database operation");
    System.out.println("------------------------------------------------------------------------");
    System.out.println("");
    System.out.println("Number Of New Files inserted : " + numberOfNewFiles);
    System.out.println("Number Of New Texts inserted : " + numberOfTextsInserted);
    System.out.println("Number Of Texts Updated with Edits : " + numberOfTextsUpdated);
    System.out.println("Number Of Translated Texts inserted  : " + numberOfTranslatedTextsInserted);
    System.out.println("");
    System.out.println("");
    System.out.println("");
    // Statistics are built only for translation runs, after all phrases are written, so they count
    // this run's rows.
    if (!languageCode.equalsIgnoreCase("en")) {
      buildStatistics();
    }
    try {
      // Closed after statistics so buildStatistics can still use the connection; a failure here
      // ends the process.
      dbConn.close();
    } catch (SQLException e) {
      System.out.println(e.getMessage());
      System.exit(1);
    }
  }

  /**
   * Updates one column of an existing Files_Statistics row for a file, install and the current
   * language. The field name and value are concatenated into the SQL, so only the fixed column
   * names from buildStatistics are passed; a file without a row from the first statistics pass is
   * left unchanged.
   */
  private void setFileStatisticsField (Statement updateStatement, int fileID, 
                                              int installID, String fieldName, 
                                              int fieldValue) 
    throws SQLException {
    String updateSQL = new String();
    updateSQL = "update Files_Statistics ";
    updateSQL += " set " + fieldName + "=" + fieldValue; 
    updateSQL += " where File_ID=" + fileID;
    updateSQL += " and Install_ID=" + installID;
    updateSQL += " and Lang_ID=?";
    PreparedStatement fieldUpdate = dbConn.prepareStatement(updateSQL);
    fieldUpdate.setString(1, languageCode);
    fieldUpdate.execute();
    fieldUpdate.close();
  }

  /**
   * Rebuilds per-file statistics for the present install and language in six passes. The first
   * pass REPLACEs each row with only Total_Labels set, and later passes UPDATE one column each, so
   * the first pass must run first. Source strings of length 1 are counted as access keys and
   * longer ones as translations; zero-length strings fall in neither. Errors are printed with the
   * last query and do not end the process, so close still closes the connection.
   */
  private void buildStatistics()  {
    String strSQL = new String();
    String updateSQL = new String();
    System.out.println("Building Statistics.....");
    try {
      Statement updateStatement = dbConn.createStatement();
      // Total Number of labels in file
      strSQL = "select Install_ID,l.File_ID,count(Label_Name) as Total_Labels ";
      strSQL += "        from Installs_Labels_Source as ils, ";
      strSQL += "        Labels as l, Files as f ";
      strSQL += "        where l.Label_ID = ils.Label_ID and ";
      strSQL += "        l.File_ID = f.File_ID and ";
      strSQL += "        Install_ID = " + presentInstallId;
      strSQL += "        group by File_ID";
      ResultSet rs = stmt.executeQuery(strSQL);
      while (rs.next()) {
        // REPLACE creates or resets the statistics row for this language, install and file,
        // clearing any column values from an earlier run.
        updateSQL = "replace into Files_Statistics ";
        updateSQL += " (Lang_ID,Install_ID,File_ID,Total_Labels) values ( ";
        updateSQL += "? ," + presentInstallId + " ,";
        updateSQL += rs.getInt("File_ID") + " ," + rs.getInt("Total_Labels") + ")";
        PreparedStatement statisticsInsert = dbConn.prepareStatement(updateSQL);
        statisticsInsert.setString(1, languageCode);
        statisticsInsert.execute();
        statisticsInsert.close();
      }
      rs.close();
      //Total number of proposed TRANSLATEd strings in file
      strSQL = "select Install_ID,l.File_ID,count(TranslatedText_ID) as Proposed_Translations ";
      strSQL += "  from Installs_Labels_Source_Target as ilst, Labels as l, Files as f, SourceTexts as st ";
      strSQL += "  where  l.Label_ID = ilst.Label_ID and ";
      strSQL += "  l.File_ID = f.File_ID and ";
      strSQL += "  Install_ID = " + presentInstallId + " and ";
      strSQL += "  st.SourceText_ID = ilst.SourceText_ID and ";
      strSQL += "  length(st.SourceString) > 1 and ";
      strSQL += "  ilst.Lang_ID=?";
      strSQL += "  group by File_ID";
      PreparedStatement statisticsSearch = dbConn.prepareStatement(strSQL);
      statisticsSearch.setString(1, languageCode);
      rs = statisticsSearch.executeQuery();
      while (rs.next()) {
        // Totals are counted on the links for this language, so translations skipped as equal to
        // their source are not included.
        setFileStatisticsField(updateStatement, rs.getInt("File_ID"), rs.getInt("Install_ID"), "Proposed_Translations", rs.getInt("Proposed_Translations")); 
      }
      rs.close();
      //Total number of proposed ACCESS KEY strings in file
      strSQL = "select Install_ID,l.File_ID,count(TranslatedText_ID) as Proposed_AccessKeys from ";
      strSQL += "  Installs_Labels_Source_Target as ilst, ";
      strSQL += "  Labels as l, Files as f, SourceTexts as st ";
      strSQL += "  where l.Label_ID = ilst.Label_ID and ";
      strSQL += "   l.File_ID = f.File_ID and ";
      strSQL += "   Install_ID = " + presentInstallId + " and ";
      strSQL += "   st.SourceText_ID = ilst.SourceText_ID and ";
      strSQL += "   length(st.SourceString) = 1 and ";
      strSQL += "   ilst.Lang_ID=?";
      strSQL += "   group by File_ID";
      statisticsSearch.close();
      statisticsSearch = dbConn.prepareStatement(strSQL);
      statisticsSearch.setString(1, languageCode);
      rs = statisticsSearch.executeQuery();
      while (rs.next()) {
        setFileStatisticsField(updateStatement, rs.getInt("File_ID"), rs.getInt("Install_ID"), "Proposed_AccessKeys", rs.getInt("Proposed_AccessKeys")); 
      }
      rs.close();
      // Total number of access key strings in file
      strSQL = "select Install_ID,l.File_ID,count(ils.SourceText_ID) as Total_AccessKeys from ";
      strSQL += "  Installs_Labels_Source as ils, ";
      strSQL += "        Labels as l, Files as f, SourceTexts as st ";
      strSQL += "        where l.Label_ID = ils.Label_ID and ";
      strSQL += "        l.File_ID = f.File_ID and ";
      strSQL += "        Install_ID = " + presentInstallId + " and ";
      strSQL += "        st.SourceText_ID = ils.SourceText_ID and ";
      strSQL += "        length(st.SourceString) = 1 ";
      strSQL += "        group by File_ID";
      // No language filter: total access keys come from the source links, like the total labels in
      // the first pass.
      rs = stmt.executeQuery(strSQL);
      while (rs.next()) {
        setFileStatisticsField(updateStatement, rs.getInt("File_ID"), rs.getInt("Install_ID"), "Total_AccessKeys", rs.getInt("Total_AccessKeys")); 
      }
      rs.close();
      // Accepted translations (quality 1 or 3) in file
      strSQL = "select Install_ID,l.File_ID,count(Quality_ID) as Accepted_Translations from ";
      strSQL += "  Installs_Labels_Source_Target as ilst, SourceTexts as st, ";
      strSQL += "        Labels as l, Files as f, TranslatedTexts as tt where ";
      strSQL += "        l.Label_ID = ilst.Label_ID and ";
      strSQL += "        l.File_ID = f.File_ID and ";
      strSQL += "        tt.TranslatedText_ID = ilst.TranslatedText_ID and ";
      strSQL += "        ilst.SourceText_ID = st.SourceText_ID and ";
      strSQL += "        length(SourceString) > 1 and ";
      strSQL += "        Install_ID = " + presentInstallId + " and ";
      // Accepted means a quality equal to either elsaLin constant; any other quality is excluded
      // from this count.
      strSQL += "       (Quality_ID = " + elsaLin.ACCEPTED_QUALITYID + " OR Quality_ID = " + elsaLin.ARCHIVEDTRANSLATION_QUALITYID + ") and ";
      strSQL += "        ilst.Lang_ID=?";
      strSQL += "        group by File_ID ";
      statisticsSearch.close();
      statisticsSearch = dbConn.prepareStatement(strSQL);
      statisticsSearch.setString(1, languageCode);
      rs = statisticsSearch.executeQuery();
      while (rs.next()) {
        setFileStatisticsField(updateStatement, rs.getInt("File_ID"), rs.getInt("Install_ID"), "Accepted_Translations", rs.getInt("Accepted_Translations")); 
      }
      rs.close();
      // Accepted access keys (quality 1 or 3) in file
      strSQL = "select Install_ID,l.File_ID,count(Quality_ID) as Accepted_AccessKeys from ";
      strSQL += "  Installs_Labels_Source_Target as ilst, ";
      strSQL += "  Labels as l, Files as f, TranslatedTexts as tt,SourceTexts as st where ";
      strSQL += "        l.Label_ID = ilst.Label_ID and ";
      strSQL += "        l.File_ID = f.File_ID and ";
      strSQL += "        tt.TranslatedText_ID = ilst.TranslatedText_ID and ";
      strSQL += "        ilst.SourceText_ID = st.SourceText_ID and ";
      strSQL += "        length(SourceString) = 1 and ";
      strSQL += "        Install_ID = " + presentInstallId + " and ";
      // Same quality rule as the accepted translations pass, restricted to single-character source
      // strings.
      strSQL += "        (Quality_ID = " + elsaLin.ACCEPTED_QUALITYID + " OR Quality_ID = " + elsaLin.ARCHIVEDTRANSLATION_QUALITYID + ") and ";
      strSQL += "        ilst.Lang_ID=?";
      strSQL += "        group by File_ID";
      statisticsSearch.close();
      statisticsSearch = dbConn.prepareStatement(strSQL);
      statisticsSearch.setString(1, languageCode);
      rs = statisticsSearch.executeQuery();
      while (rs.next()) {
        setFileStatisticsField(updateStatement, rs.getInt("File_ID"), rs.getInt("Install_ID"), "Accepted_AccessKeys", rs.getInt("Accepted_AccessKeys")); 
      }
      rs.close();
      statisticsSearch.close();
      updateStatement.close();
      System.out.println("Building Statistics done. Take a look with php-elsaLin.");
    } catch (Exception e) {
        // The failing query is printed to help locate which pass broke; passes already done keep
        // their writes.
        System.out.println(e.getMessage());
        System.out.println(strSQL);
        System.out.println("Trouble building statistics");
      }
    }
}
