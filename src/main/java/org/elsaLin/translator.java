package org.elsaLin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.elsaLin.writer.mozDBWriter;

/**
 * Fills a translated phrase by trying three lookups in order: the preferred install, then the same
 * file, label and source text in any install, then identical source text alone.
 * setPreferredInstall must run first, because it builds the table that attempt 1 reads.
 * setTranslatedFile must run before each file's phrases.
 */
public class translator {
    
    private String srcLangCode;
    private String trgtLangCode;
    /**
     * Stays 0 until setPreferredInstall finds the named install.
     */
    private int  preferredInstallId = 0;
    
        // counters for the report summary
    private int numberOfStrings = 0;
    private int numberOfSuccessfulTranslatedStrings = 0;
    private int numberOfStringsTranslatedInOtherInstalls = 0;
    private int numberOfStringsTranslatedOnIdenticalText = 0;
    private int numberOfNewStrings = 0;
    private int numberOfUntranslatedString = 0;
    private int numberOfIgnoredCommandKeys = 0;
    private int numberOfIgnoredAcessKeys = 0;
    
    /**
     * Reset for each file, so the file header prints once, before the first phrase that misses.
     */
    private boolean printedFileNameFlag = false;

    // Database declarations
    private Connection dbConn;
    private Statement stmt;
    private PreparedStatement prepAttempt1;
    private PreparedStatement prepAttempt2;
    private PreparedStatement prepAttempt3;
    
    // Used when we log translations to the elsaLinDB
    private boolean logTranslationToDB = false;
    /**
     * Stays null unless logTranslationsToDB was called. It is used only while logTranslationToDB
     * is true.
     */
    private mozDBWriter translationsDBWriter;
    
    private TranslationFile currentFile;
    
    /** Creates a new instance of translate
     *
     * Opens a connection to the MySql dictionary and prepares the
     * statements used for the translation attempts.
     * @param dictionaryAddress JDBC url of the dictionary to translate from
     */
    public translator(String dictionaryAddress, 
                      String sourceLanguageCode, 
                      String targetLanguageCode) {
        
        srcLangCode = sourceLanguageCode;
        trgtLangCode = targetLanguageCode;
        translationsDBWriter = null;
        
        try {
            
            String strSQL = null;
            // create a mysql database connection
            String myDriver = "org.gjt.mm.mysql.Driver";
            // Loads the MySQL driver by name so DriverManager can resolve the URL. Any failure
            // here exits with status 1.
            Class.forName(myDriver).newInstance();
            dbConn = DriverManager.getConnection(dictionaryAddress);



            // Attempt 1 reads the temporary table from createTemporaryInstallsTranslationsTable.
            // That table exists only on this connection. Its parameters are file name, file
            // location, label name and source string.
            strSQL = "select TranslatedText_ID, TranslatedString , SourceText_ID, Label_ID, Quality_ID ";
            strSQL += " from Temp_Installs_Translations";
            strSQL += " where File_Name=?";
            strSQL += " and File_Location=?";
            strSQL += " and Label_Name=?";
            strSQL += " and SourceString=?";
            // we do this order by to prefer the better quality translation
            strSQL += " order by Quality_ID";
            prepAttempt1 = dbConn.prepareStatement(strSQL);
            
            /*
             * Construct a prepared statement to use to look for same file and label name
             */
            strSQL = "select ilst.TranslatedText_ID, ilst.Label_ID, ilst.SourceText_ID, t.TranslatedString from Installs_Labels_Source_Target as ilst, ";
            // Attempt 2 takes five parameters, bound in translateAccordingToAttempt2 in
            // placeholder order. It matches in any install for the target language.
            strSQL += " Installs_Labels_Source as ils , TranslatedTexts as t, SourceTexts as s, Labels as l, Files as f ";
            strSQL += " where f.File_Name=?";
            strSQL += " and f.File_Location=?";
            strSQL += " and l.Label_Name=?";
            strSQL += " and l.File_ID=f.File_ID";
            strSQL += " and l.Label_ID = ils.Label_ID ";
            strSQL += " and s.SourceString=?";
            strSQL += " and s.SourceText_ID=ils.SourceText_ID";
            strSQL += " and ils.Label_ID=ilst.Label_ID";
            strSQL += " and ils.SourceText_ID=ilst.SourceText_ID";
            strSQL += " and ilst.Lang_ID=?";
            strSQL += " and ilst.TranslatedText_ID = t.TranslatedText_ID";
            strSQL += " order by t.Quality_ID";
            prepAttempt2 = dbConn.prepareStatement(strSQL);
    
            
            
            /*
             * Construct a prepared statement to recognise the case where we have no
             * label information
             */
            strSQL = "select ilst.TranslatedText_ID, ilst.Label_ID, ilst.SourceText_ID, t.TranslatedString from Installs_Labels_Source_Target as ilst, ";
            // Attempt 3 ignores file and label, so any label with the same source text can supply
            // the translation.
            strSQL += " Installs_Labels_Source as ils , TranslatedTexts as t, SourceTexts as s ";
            strSQL += " where s.SourceString=?";
            strSQL += " and s.SourceText_ID=ils.SourceText_ID";
            strSQL += " and ils.SourceText_ID=ilst.SourceText_ID";
            strSQL += " and ilst.Lang_ID=?";
            strSQL += " and ilst.TranslatedText_ID = t.TranslatedText_ID";
            strSQL += " order by t.Quality_ID";
            prepAttempt3 = dbConn.prepareStatement(strSQL);
            
        }
        catch (Exception e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
        
    }
    
    public void translatePhrase(Phrase sourcePhrase, Phrase translatedPhrase) {
        
        String strSQL="";
        
        
        // keep count of the number of texts that we have
        numberOfStrings += 1;
        
        try {
            
             // Keys equal to lang.version (in any case), or ending in one of these suffixes, are
             // passed through untranslated. The source text is copied as the translation so the
             // output still has an entry for every key. They still count in numberOfStrings.
             if (sourcePhrase.getKey().equalsIgnoreCase("lang.version") ||
                  sourcePhrase.getKey().endsWith("commandkey") || 
                  sourcePhrase.getKey().endsWith("Commandkey") ||
                  sourcePhrase.getKey().endsWith("commandKey") ||
                  sourcePhrase.getKey().endsWith("CommandKey") ||
                  sourcePhrase.getKey().endsWith(".key") ||
                  sourcePhrase.getKey().endsWith(".Key") ||
                  sourcePhrase.getKey().endsWith("keybinding")) {

                 // this phrase was not translated and was ignored, but we
                 // need to put a translation out there otherwise we run into problems
                 // down the line.
                 translatedPhrase.setKey(sourcePhrase.getKey());
                 translatedPhrase.setText(sourcePhrase.getText());
                 translatedPhrase.setTranslation(sourcePhrase.getText());
                 System.out.println("**Command Key ignored**");
                 System.out.println(sourcePhrase.getKey());
                 numberOfIgnoredCommandKeys += 1;
                
            }
             else {
                // We apply a primary translation strategy where we search in the preferred
                // archive for the same key, same qualified file and same source.
                prepAttempt1.setString(1, currentFile.getFileName());
                // Bind order must match the placeholders of prepAttempt1.
                prepAttempt1.setString(2, currentFile.getFilePath());
                prepAttempt1.setString(3, sourcePhrase.getKey());
                String textString = replaceQuote(sourcePhrase.getText()); 
                prepAttempt1.setString(4, textString);

                // we expect only one record
                ResultSet srcTextRecord = prepAttempt1.executeQuery();


                // Only the first row is used, which is the one with the lowest Quality_ID.
                if (srcTextRecord.next()) {
                  // we have a match on file, key and source text in the preferred install
                  translatedPhrase.setKey(sourcePhrase.getKey());
                  translatedPhrase.setText(sourcePhrase.getText());
                  String translatedString = srcTextRecord.getString("TranslatedString");
                  translatedPhrase.setTranslation(translatedString);
                  
                  // further logic that decides if the translation was un-affected by 
                  // strings in untranslated sandboxes (see comment against function)
                  if(isPhraseReallyTranslated(translatedPhrase) == true) {
                      translatedPhrase.setTranslationQuality(elsaLin.ATTEMPT_1_TRANSLATION_QUALITYID, "Attempt 1 Match");
                      numberOfSuccessfulTranslatedStrings += 1;
                  }
                  else {
                      // treat this as a special case - essentially, the translation was the same
                      // as the English
                      translatedPhrase.setTranslationQuality(elsaLin.QUALITY_UNKNOWN, "Quality Unknown");
                      translatedPhrase.setTranslationIsNeeded();
                      numberOfUntranslatedString += 1;
                  }
                    
                  
                  // store the database translations and label IDs when we got a match the first time.
                  translatedPhrase.setTextId(srcTextRecord.getInt("SourceText_ID"));
                  translatedPhrase.setTranslatedTextId(srcTextRecord.getInt("TranslatedText_ID"));
                  translatedPhrase.setKeyId(srcTextRecord.getInt("Label_ID"));
                  
                }
                else {

                    // log the string to the screen
                    // keep the user up to speed with the latest translations we have found
                   if(printedFileNameFlag == false) {
                       System.out.println("*************************************************");
                       System.out.println("File: ".concat(String.valueOf(currentFile.getFilePath()).concat(String.valueOf(currentFile.getFileName()))));
                        printedFileNameFlag = true;
                   }
                   System.out.println("    The following was not translated in the preferred install :  ");
                   System.out.println("    Key : ".concat(String.valueOf(sourcePhrase.getKey())));
                   System.out.println("    Phrase : ".concat(String.valueOf(sourcePhrase.getText())));
   
                   // Counts every miss in the preferred install, including those that attempts 2
                   // and 3 later fill.
                   numberOfNewStrings = numberOfNewStrings + 1;
                   // Translation attempt 2 - we look for the same file, key and source text in any install.
                   translateAccordingToAttempt2(sourcePhrase,translatedPhrase);
                   
                   // Attempts 2 and 3 report a miss only by leaving translatedPhrase empty.
                   if(translatedPhrase.isEmpty() == true) {
                       // try and translate according to looking for identical source text only
                        translateAccordingToAttempt3(sourcePhrase, translatedPhrase);
                        if(translatedPhrase.isEmpty()==true) {
                            // still unable to find a phrase, so the english
                            // original is put out as the translation
                            translatedPhrase.setKey(sourcePhrase.getKey());
                            translatedPhrase.setText(sourcePhrase.getText());   
                            translatedPhrase.setTranslation(sourcePhrase.getText());
                            translatedPhrase.setTranslationIsNeeded();
                            numberOfUntranslatedString += 1;
                            System.out.println("    No translation anywhere found in the database ");
                            System.out.println("");
                        }
                        else {

                            numberOfStringsTranslatedOnIdenticalText += 1;
                            System.out.println("    Translated after finding identical source text : ".concat(String.valueOf(translatedPhrase.getTranslatedText())));
                            System.out.println("");
                        }
                   }
                   else {

                       numberOfStringsTranslatedInOtherInstalls += 1;
                       System.out.println("    Translated in a different archive to : ".concat(String.valueOf(translatedPhrase.getTranslatedText())));
                       System.out.println("");
                    }
                }
                
            }
                    
             // The same phrase is written twice, under the source code and then under the target
             // code. Afterwards the writer is left on trgtLangCode, which replaces the code given
             // to logTranslationsToDB.
             if(logTranslationToDB == true) {

                // log the phrase in the database under the source language
                // and then under the target language

                translationsDBWriter.setTargetLanguageCode(srcLangCode);
                translationsDBWriter.exportPhrase(translatedPhrase);
                translationsDBWriter.setTargetLanguageCode(trgtLangCode);
                translationsDBWriter.exportPhrase(translatedPhrase);
             }
            
        }
        catch (Exception e) { 
            // Any failure during a phrase ends the run with status 1.
            System.out.println("Database exception: ".concat(String.valueOf(e.getMessage())));
            System.out.println("strSQL:".concat(strSQL));
            System.exit(1);
            
        }
    }
    
    /**
     * Translates using the second attempt, which is used to find a string that was
     * translated according to same file, same label or key and same source
     * text in any install
     *
     */
    private void translateAccordingToAttempt2(Phrase sourcePhrase, Phrase translatedPhrase){
        String strSQL = "";
        
        try {
           // Bind order must match the five placeholders of prepAttempt2, with the language code
           // last.
           prepAttempt2.setString(1, currentFile.getFileName());
           prepAttempt2.setString(2, currentFile.getFilePath());
           prepAttempt2.setString(3,sourcePhrase.getKey());
           String textString = replaceQuote(sourcePhrase.getText()); 
           prepAttempt2.setString(4,textString);
           prepAttempt2.setString(5,trgtLangCode);
           
           // we expect only one record
           ResultSet srcTextRecord = prepAttempt2.executeQuery();
           
           
           // Only the first row is used, which is the one with the lowest t.Quality_ID.
           if (srcTextRecord.next()) {
               translatedPhrase.setKey(sourcePhrase.getKey());
               translatedPhrase.setText(sourcePhrase.getText());
               String translatedString = srcTextRecord.getString("TranslatedString");
               translatedPhrase.setTranslation(translatedString);
               translatedPhrase.setTextId(srcTextRecord.getInt("SourceText_ID"));
               translatedPhrase.setTranslatedTextId(srcTextRecord.getInt("TranslatedText_ID"));
               translatedPhrase.setKeyId(srcTextRecord.getInt("Label_ID"));
               
               // mark the translation quality
               translatedPhrase.setTranslationQuality(elsaLin.ATTEMPT_2_TRANSLATION_QUALITYID, "Attempt 2 Match");
               
           }
           else {
               // make the translated phrase empty
               translatedPhrase.makeEmpty();
           }
           
        } catch (Exception e) {
            System.out.println("Database exception: ".concat(String.valueOf(e.getMessage())));
            System.out.println("strSQL:".concat(strSQL));
            System.exit(1);
        }
    }
    
    /**
     * Translates a phrase, when we have the prior condition that we could not
     * find it on an attempt to match both key and source text.
     * Only the source text is matched, and access keys are skipped.
     */
    private void translateAccordingToAttempt3(Phrase sourcePhrase, Phrase translatedPhrase) {
        String strSQL="";
        try {
            // test here for an accesskey
            if (sourcePhrase.getKey().endsWith("accesskey") || 
                sourcePhrase.getKey().endsWith("accessKey") ||
                sourcePhrase.getKey().endsWith("aKey") ||
                sourcePhrase.getKey().endsWith("Key") ||
                sourcePhrase.getKey().endsWith("key") ||
                sourcePhrase.getKey().endsWith("akey")){
                
                System.out.println("**Access Key Ignored During third attempt translation**");
                System.out.println(sourcePhrase.getKey());
                translatedPhrase.makeEmpty();
                numberOfIgnoredAcessKeys += 1;
            }
            else {
                String textString = replaceQuote(sourcePhrase.getText()); 
                // Bind order: source text first, target language second.
                prepAttempt3.setString(1, textString);
                prepAttempt3.setString(2, trgtLangCode);
                
                // we expect only one record
                ResultSet srcTextRecord = prepAttempt3.executeQuery();
                
                if (srcTextRecord.next()) {
                    translatedPhrase.setKey(sourcePhrase.getKey());
                    translatedPhrase.setText(sourcePhrase.getText());
                    String translatedString = srcTextRecord.getString("TranslatedString");
                    translatedPhrase.setTextId(srcTextRecord.getInt("SourceText_ID"));
                    translatedPhrase.setTranslatedTextId(srcTextRecord.getInt("TranslatedText_ID"));
                    // The matched label is another key's, so the phrase keeps no label id: the
                    // log writer would otherwise rename that label to this key.
                    translatedPhrase.setTranslation(translatedString);
                
                    // mark the translation quality
                    translatedPhrase.setTranslationQuality(elsaLin.ATTEMPT_3_TRANSLATION_QUALITYID, "Attempt 3 Match");
                }
                else {
                    // make the translated phrase empty
                    translatedPhrase.makeEmpty();
                }
            }
        } catch (Exception e) {
            System.out.println("Database exception: ".concat(String.valueOf(e.getMessage())));
            System.out.println("strSQL:".concat(strSQL));
            System.exit(1);
        }
    }
    
    /**
     * Sets the file whose phrases are translated next.
     *
     */
    public void setTranslatedFile(TranslationFile file) {
        
        // Resets the header flag. When logging is on, the file is exported before any of its
        // phrases.
        currentFile = file;
        printedFileNameFlag = false;
        
        if(logTranslationToDB == true) {
            translationsDBWriter.exportFile(file);
        }    
    }
    
    
    /**
     * sets the preferred install archive to be used in finding translations.
     * A temporary table is built up constructed to suit the translation procedures
     * previously defined above.
     * @param install is the name of the install to be used in finding translations
     * 
     */
    public void setPreferredInstall(String install){
        
        ResultSet rs=null;
        String strSQL;
        PreparedStatement stmt=null;


        // An unknown install name only prints a message. The temporary table is then not built,
        // and preferredInstallId keeps its old value.
        strSQL = "select Install_ID from Installs where Install_Name=?";

        try {
              stmt = dbConn.prepareStatement(strSQL);
              stmt.setString(1, install);
              rs = stmt.executeQuery();
              if (rs.next()) { 
                 preferredInstallId = rs.getInt("Install_ID");                                       

                // build a summary of the preferred install's translations for use when translating.
                createTemporaryInstallsTranslationsTable();

              }
              else {
                 System.out.println("Preferred Install Not Recognised!");
              }
                

        }
        catch (Exception e) { 
          System.out.println("Problem with retrieving the install id from the preferredInstall");
          System.out.println(strSQL);
          System.exit(1);
        } 
        
    }
    
    public void logTranslationsToDB(String install, 
                                    String destDBURL, 
                                    String destinationLanguageCode) {
        
        logTranslationToDB = true;
        
        // Call this before setTranslatedFile, otherwise files already set were not exported.
        translationsDBWriter = new mozDBWriter(install, destDBURL);
        translationsDBWriter.setTargetLanguageCode(destinationLanguageCode);
    }
    
    // copies the text character by character, single quotes are kept as they are.
    private String replaceQuote(String someText) {
        String ch;
        String resultText="";
        
        for (int i=0; i < someText.length();i++) {
            ch = someText.substring(i, i+1);
            if (ch.equalsIgnoreCase("'")) {
                resultText = resultText.concat("'");
            }
            else {
                resultText = resultText.concat(ch);
            }
        }
        return resultText;
    }
    
    /**
     * Prints out a summary report of the results
     *
     */
    public void report() {
        System.out.println("");System.out.println("");
        System.out.println("Summary Of ElsaLin translate operation");
        System.out.println("----------------------------------------------------------");
        System.out.println("");
        
        System.out.println("Number of source texts found : ".concat(String.valueOf(numberOfStrings)));
        System.out.println("Number of ignored command keys :".concat(String.valueOf(numberOfIgnoredCommandKeys)));
        System.out.println("Number of failed access keys translations ".concat(String.valueOf(numberOfIgnoredAcessKeys)));
       
        System.out.println("Number translated in preferred archive: ".concat(String.valueOf(numberOfSuccessfulTranslatedStrings)));
        // This is the number of misses in the preferred archive. The lines below split it up.
        System.out.println("\nNumber Of Untranslated Texts: ".concat(String.valueOf(numberOfNewStrings)));
        System.out.println("\nOf which - ");
        System.out.println("Number of texts translated according from other archives : ".concat(String.valueOf(numberOfStringsTranslatedInOtherInstalls)));
        System.out.println("Number of texts translated according to identical source text : ".concat(String.valueOf(numberOfStringsTranslatedOnIdenticalText)));
        System.out.println("");
        // Example: 10 misses, of which 4 were filled from other archives and 3 from identical
        // text, leave 3. Add 2 preferred-archive matches that equal the source text, and this
        // prints 5.
        System.out.println("Leaving possibly ".concat(String.valueOf(numberOfUntranslatedString)).concat(" strings to translate by hand"));
        System.out.println("");
        System.out.println("");
        
    }
    
    
    private void createTemporaryInstallsTranslationsTable() {
        
        String strSQL="";
        
        try {
   
            // The drop lets a second setPreferredInstall call rebuild the table for the new
            // install.
            stmt = dbConn.createStatement();
            strSQL = "DROP TABLE IF EXISTS Temp_Installs_Translations";
            stmt.execute(strSQL);

            strSQL = "CREATE TEMPORARY TABLE Temp_Installs_Translations ";
            strSQL += "(RowId bigint(20) NOT NULL AUTO_INCREMENT,";
            strSQL += " PRIMARY KEY (RowId), KEY(Label_ID)) ";
            strSQL += " ENGINE=MyISAM ";
            strSQL += "select l.Label_ID, l.Label_Name, f.File_Name, f.File_Location, ";
            strSQL += " s.SourceText_ID, s.SourceString, t.TranslatedText_ID, t.TranslatedString, t.Quality_ID ";
            strSQL += " from TranslatedTexts as t, SourceTexts as s, ";
            strSQL += " Installs_Labels_Source as ils, Installs_Labels_Source_Target as ilst, Labels as l, Files as f ";
            // The install ID is an int read from the database. The language code is bound as a
            // parameter.
            strSQL += " where ilst.Install_ID=".concat(String.valueOf(preferredInstallId));
            strSQL += " and f.File_ID=l.File_ID";
            strSQL += " and l.Label_ID=ils.Label_ID";
            strSQL += " and ils.Label_ID=ilst.Label_ID";
            strSQL += " and s.SourceText_ID=ils.SourceText_ID";
            strSQL += " and ils.SourceText_ID=ilst.SourceText_ID";
            strSQL += " and ilst.TranslatedText_ID=t.TranslatedText_ID";
            strSQL += " and ilst.Lang_ID=?";
            
            PreparedStatement createStmt = dbConn.prepareStatement(strSQL);
            createStmt.setString(1, trgtLangCode);
            createStmt.execute();
        }
        catch (Exception e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
        
        
    }
    
    /**
     * Test a phrase to see if it is really translated, as opposed to an
     * english string being matched by an identical english translation
     *
     * @param phrase is always passed in a state where the translated text and original text are known
     * @return false when the translated text equals the original text (ignoring case)
     * and the text is longer than one character
     */
    private boolean isPhraseReallyTranslated(Phrase phrase) {
        boolean isTranslated = true;
        
        // Example: "OK" against "ok" gives false. "A" against "A" gives true, because single
        // characters may equal their translation.
        if (phrase.getText().equalsIgnoreCase(phrase.getTranslatedText()) && phrase.getText().length() > 1) {
            // single characters are allowed to be identical to their translation.
            isTranslated = false;
        }
        
        return isTranslated;
        
    }
    
    /**
     * Attempt 1 can only see the temporary table through this same connection.
     */
    public Connection myDBConnection() {
        return dbConn;
    }
}
