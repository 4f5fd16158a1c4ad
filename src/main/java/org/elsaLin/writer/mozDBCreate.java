/*
 * Creates the translation database's tables through one JDBC connection. The constructor loads the
 * MySQL driver, connects, and keeps the administrator's name and language. createDB then drops and
 * recreates each table in a fixed order and seeds the Code_Quality, Code_Status and Translators
 * lookup rows. It closes the connection at the end, so each instance can build the schema only
 * once. Any failure prints a message and ends the process with exit code 1.
 */
package org.elsaLin.writer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.elsaLin.elsaLin;
import org.elsaLin.elsaLinConfigurationProperties;


/**
 * Builds the elsaLin schema on a MySQL server. createDB drops every table before recreating it,
 * so running it against an existing database discards all of that database's data.
 */
public class mozDBCreate
{
  /**
   * The connection is opened in the constructor and closed at the end of createDB; the
   * administrator insert prepares its own statement from it.
   */
  private Connection		dbConn;
  /**
   * A single reusable statement that runs every DROP, CREATE and plain INSERT in createDB.
   */
  private Statement		stmt;

  /**
   * These are replaced by the constructor's arguments and read only when the administrator row is
   * inserted.
   */
  private String		adminTranslatorName = "";
  private String		adminTranslatorLanguage = "";
  

  
// constructor, opens db
public mozDBCreate (String destDBURL, String translatorName, String translatorLanguage)
{
  // A failed driver load or connection ends the process, so a constructed instance always has an
  // open connection and statement.
  try
  {
    // Loading the class lets the driver register with DriverManager, so the next line can resolve
    // a MySQL URL.
    Class.forName("org.gjt.mm.mysql.Driver").newInstance();
    
	dbConn = DriverManager.getConnection(destDBURL);
	
	adminTranslatorName = translatorName;
	adminTranslatorLanguage = translatorLanguage;
	
	// The statement is created only after the connection exists.
	stmt = dbConn.createStatement();
  }
  catch (Exception e)
  {
    // if there was an error, print the exception and exit
    System.out.println(e.getMessage());
    // Exit code 1 tells the calling script that the connection could not be made.
    System.exit(1);
  }

}
///===============================================================================================================///
//
// create database
//
public void createDB()
{
  // strSQL always holds the statement being run, so the catch block can print the exact SQL that
  // failed.
  String strSQL = "";
  
  // MyISAM tables and MySQL DDL are not transactional, so a failure partway leaves the tables
  // already built in place.
  try
  {
  
    //----------------------------------------------------------------------------------------------------------
	//
	// Code_Quality
	//
	strSQL = "DROP TABLE IF EXISTS Code_Quality";
	// Every table is dropped before it is created, so a rerun replaces its data instead of failing
	// on an existing table.
	stmt.execute(strSQL);
	strSQL = "CREATE TABLE Code_Quality (";
	strSQL += "  Quality_ID int(11) NOT NULL default '0',";
	strSQL += "  Quality_Name blob NOT NULL,";
	strSQL += "  Quality_Desc blob NOT NULL,";
	strSQL += "  PRIMARY KEY  (Quality_ID)";
	strSQL += ") ENGINE=MyISAM;";
	stmt.execute(strSQL);
	
	// The IDs come from elsaLin constants. They must all differ, since Quality_ID is the primary
	// key and a duplicate makes the insert fail and exits the program.
	strSQL = "INSERT INTO Code_Quality VALUES (" + elsaLin.ACCEPTED_QUALITYID		+ ",\"Accepted\",\"Text has been translated manually\")";
	stmt.execute(strSQL);
	strSQL = "INSERT INTO Code_Quality VALUES (" + elsaLin.MANUALTRANSLATION_QUALITYID	+ ",\"Manual Translation\",\"Text has been translated manually\")";
	stmt.execute(strSQL);
	strSQL = "INSERT INTO Code_Quality VALUES (" + elsaLin.ARCHIVEDTRANSLATION_QUALITYID	+ ",\"Archived Translation\",\"Translation has been entered from an archive operation\")";
	stmt.execute(strSQL);
	strSQL = "INSERT INTO Code_Quality VALUES (" + elsaLin.ATTEMPT_1_TRANSLATION_QUALITYID	+ ",\"Attempt 1 Match\",\"Text is translated from same source text, label id and file ids\")";
	stmt.execute(strSQL);
	strSQL = "INSERT INTO Code_Quality VALUES (" + elsaLin.ATTEMPT_2_TRANSLATION_QUALITYID	+ ",\"Attempt 2 match\",\"Text is translated from same label id and file ids\")";
	stmt.execute(strSQL);
	strSQL = "INSERT INTO Code_Quality VALUES (" + elsaLin.ATTEMPT_3_TRANSLATION_QUALITYID	+ ",\"Attempt 3 Match\",\"Text is translated from same source text\")";
	stmt.execute(strSQL);
	strSQL = "INSERT INTO Code_Quality VALUES (" + elsaLin.QUALITY_UNKNOWN		+ ",\"Quality Unknown\",\"Quality of text not known\")";
	stmt.execute(strSQL);
	
    //----------------------------------------------------------------------------------------------------------
	//
	// Code_Status
	//
    strSQL = "DROP TABLE IF EXISTS Code_Status";
	stmt.execute(strSQL);
    strSQL = "CREATE TABLE Code_Status (";
	strSQL += " Status_ID int(11) NOT NULL default '0',";
	strSQL += " Status_Name blob NOT NULL,";
	strSQL += " Status_Desc blob NOT NULL,";
	strSQL += " PRIMARY KEY  (Status_ID)";
	strSQL += " ) ENGINE=MyISAM;";
	stmt.execute(strSQL);

	// Status IDs are fixed at 1 and 2 here rather than taken from elsaLin constants.
	strSQL = "INSERT INTO Code_Status VALUES (1,\"Translated\",\"Text has been translated\")";
	stmt.execute(strSQL);
	strSQL = "INSERT INTO Code_Status VALUES (2,\"Needs Translation\",\"Text needs translation\")";
	stmt.execute(strSQL);

	//----------------------------------------------------------------------------------------------------------
	//
	// Files
	//
	strSQL = "DROP TABLE IF EXISTS Files";
	stmt.execute(strSQL);
	strSQL = "CREATE TABLE Files (";
	strSQL += " File_ID bigint(20) NOT NULL default '0',";
	strSQL += " File_Name blob NOT NULL,";
	strSQL += " File_Location blob NOT NULL,";
	strSQL += " PRIMARY KEY  (File_ID)";
	strSQL += ") ENGINE=MyISAM;";
	stmt.execute(strSQL);
	
	//----------------------------------------------------------------------------------------------------------
	//
	// Installs
	//
	strSQL = "DROP TABLE IF EXISTS Installs";
	stmt.execute(strSQL);
	strSQL = "CREATE TABLE Installs (";
	strSQL += " Install_ID bigint(20) NOT NULL default '0',";
	strSQL += " Install_Name blob NOT NULL,";
	strSQL += " PRIMARY KEY  (Install_ID)";
	strSQL += ") ENGINE=MyISAM;";
	stmt.execute(strSQL);
	
	//----------------------------------------------------------------------------------------------------------
	//
	// Installs_Files
	//
	strSQL = "DROP TABLE IF EXISTS Installs_Files";
	stmt.execute(strSQL);
	strSQL = "CREATE TABLE Installs_Files (";
	strSQL += " Install_ID bigint(20) NOT NULL default '0',";
	strSQL += " File_ID bigint(20) NOT NULL default '0',";
	// The composite key lets each install list a given file at most once.
	strSQL += " PRIMARY KEY  (Install_ID,File_ID)";
	strSQL += " ) ENGINE=MyISAM;";
	stmt.execute(strSQL);

	//----------------------------------------------------------------------------------------------------------
	//
	// Installs_Labels_Source
	//
	strSQL = "DROP TABLE IF EXISTS Installs_Labels_Source;";
	stmt.execute(strSQL);
	strSQL = "CREATE TABLE Installs_Labels_Source (";
	strSQL += "  Install_ID bigint(20) NOT NULL default '0',";
	strSQL += "  Label_ID bigint(20) NOT NULL default '0',";
	strSQL += "  SourceText_ID bigint(20) NOT NULL default '0',";
	strSQL += "  PRIMARY KEY  (Install_ID,Label_ID,SourceText_ID),";
	// The primary key only helps lookups that start with Install_ID, so these extra keys serve
	// searches by source text or label alone.
	strSQL += "  KEY SourceText_ID (SourceText_ID),";
	strSQL += "  KEY Label_ID (Label_ID)";
	strSQL += ") ENGINE=MyISAM;";
	stmt.execute(strSQL);
	
	//----------------------------------------------------------------------------------------------------------
	//
	// Installs_Labels_Source_Target
	//
	strSQL = "DROP TABLE IF EXISTS Installs_Labels_Source_Target;";
	stmt.execute(strSQL);
	strSQL = "CREATE TABLE Installs_Labels_Source_Target (";
	strSQL += "  Install_ID bigint(20) NOT NULL default '0',";
	strSQL += "  Label_ID bigint(20) NOT NULL default '0',";
	strSQL += "  SourceText_ID bigint(20) NOT NULL default '0',";
	strSQL += "  TranslatedText_ID bigint(20) NOT NULL default '0',";
	strSQL += "  Lang_ID blob NOT NULL,";
	strSQL += "  Translator_ID int(11) NOT NULL default '0',";
	// MySQL needs a prefix length to index a BLOB, so only the first 5 bytes of Lang_ID count
	// toward uniqueness. For example, two IDs that share those first five bytes collide.
	strSQL += "  PRIMARY KEY  (Install_ID,Label_ID,SourceText_ID,TranslatedText_ID,Lang_ID(5),Translator_ID),";
	strSQL += "  KEY Install_ID (Install_ID,Label_ID,SourceText_ID)";
	strSQL += ") ENGINE=MyISAM;";
	stmt.execute(strSQL);
	
	//----------------------------------------------------------------------------------------------------------
	//
	// Labels
	//
	strSQL = " DROP TABLE IF EXISTS Labels;";
	stmt.execute(strSQL);
	strSQL = "CREATE TABLE Labels (";
	strSQL += " File_ID bigint(20) NOT NULL default '0',";
	strSQL += " Label_ID bigint(20) NOT NULL default '0',";
	strSQL += " Label_Name blob NOT NULL,";
	// Only Label_ID is in the key, so label IDs must be unique across all files, not just within
	// one.
	strSQL += " PRIMARY KEY  (Label_ID)";
	strSQL += " ) ENGINE=MyISAM;";
	stmt.execute(strSQL);
	
	//----------------------------------------------------------------------------------------------------------
	//
	// SourceTexts
	//
	strSQL = "DROP TABLE IF EXISTS SourceTexts;";
	stmt.execute(strSQL);
	strSQL = "CREATE TABLE SourceTexts (";
	strSQL += " SourceText_ID bigint(20) NOT NULL default '0',";
	strSQL += " SourceString blob NOT NULL,";
	strSQL += " SourceComment blob NOT NULL,";
	strSQL += " PRIMARY KEY  (SourceText_ID)";
	strSQL += ") ENGINE=MyISAM;";
	stmt.execute(strSQL);

	//----------------------------------------------------------------------------------------------------------
	//
	// TranslatedTexts definition
	//
	strSQL = "DROP TABLE IF EXISTS TranslatedTexts";
	stmt.execute(strSQL);
	strSQL = "CREATE TABLE TranslatedTexts (";
	strSQL += " TranslatedText_ID bigint(20) NOT NULL default '0',";
	strSQL += " Lang_ID blob NOT NULL,";
	strSQL += " TranslatedString blob NOT NULL,";
	strSQL += " Status_ID int(11) NOT NULL default '0',";
	strSQL += " TranslatedComment blob NOT NULL,";
	strSQL += " Translator_ID int(11) NOT NULL default '0',";
	strSQL += " Quality_ID int(11) NOT NULL default '0',";
	strSQL += " KeepOriginal tinyint(4) NOT NULL default '0',";
	// The same TranslatedText_ID may appear once per language, with the language compared on its
	// first 5 bytes.
	strSQL += " PRIMARY KEY  (TranslatedText_ID,Lang_ID(5))";
	strSQL += ") ENGINE=MyISAM;";
	stmt.execute(strSQL);

	//----------------------------------------------------------------------------------------------------------
	//
	// Translator definition
	//
	strSQL = "DROP TABLE IF EXISTS Translators";
	stmt.execute(strSQL);
	strSQL = "CREATE TABLE Translators (";
	strSQL += " Translator_ID int(11) NOT NULL default '0',";
	strSQL += " Translator_Name blob NOT NULL,";
	strSQL += " Translator_Login blob NOT NULL,";
	strSQL += " Translator_Password blob NOT NULL,";
	// This column holds at most 5 characters, matching the Lang_ID prefixes used in the keys.
	strSQL += " Translator_Language varchar(5) NOT NULL default '',";
	strSQL += " PRIMARY KEY  (Translator_ID)";
	strSQL += ") ENGINE=MyISAM;";
	stmt.execute(strSQL);

	// login, password and language are bound as parameters so that quotes in them cannot alter the
	// statement. The password is the translatorPassword setting.
	strSQL = "INSERT INTO Translators VALUES (0,\"Administrator\",?,?,?)";
	// The administrator gets ID 0, which is also the default Translator_ID in the other tables.
	// The first parameter, the constructor's translator name, is stored as the login.
	PreparedStatement insertAdmin = dbConn.prepareStatement(strSQL);
	// String.valueOf turns a null name, password or language into the text "null" rather than failing.
	insertAdmin.setString(1, String.valueOf(adminTranslatorName));
	insertAdmin.setString(2, String.valueOf(elsaLinConfigurationProperties.instance().getProperty("translatorPassword")));
	insertAdmin.setString(3, String.valueOf(adminTranslatorLanguage));
	insertAdmin.execute();
	// The prepared statement is closed here because it is separate from stmt, which is closed
	// later.
	insertAdmin.close();

	//----------------------------------------------------------------------------------------------------------
	//
	// Files_Statistics
	//
	strSQL = "DROP TABLE IF EXISTS Files_Statistics";
	stmt.execute(strSQL);
	strSQL = "CREATE TABLE Files_Statistics ( ";
	strSQL += " File_ID bigint(20) NOT NULL default '0',";
	strSQL += " Install_ID bigint(20) NOT NULL default '0',";
	strSQL += " Total_Labels bigint(20) NOT NULL default '0',";
	strSQL += "  Proposed_Translations bigint(20) NOT NULL default '0',";
	strSQL += "    Accepted_Translations bigint(20) NOT NULL default '0',";
	strSQL += "      Proposed_AccessKeys bigint(20) NOT NULL default '0',";
	strSQL += "        Accepted_AccessKeys bigint(20) NOT NULL default '0',";
	strSQL += "          Total_AccessKeys bigint(20) NOT NULL default '0',";
	// Here Lang_ID is a fixed char(5) rather than a blob, so it can sit in the primary key without
	// a prefix length.
	strSQL += "            Lang_ID char(5) NOT NULL default '',";
	// The key allows one statistics row per file, per install, per language.
	strSQL += "              PRIMARY KEY  (Install_ID,File_ID,Lang_ID)";
	strSQL += "              ) ENGINE=MyISAM;";
	stmt.execute(strSQL);
	// After these closes, calling createDB again on the same instance fails and exits the process.
	stmt.close();
	dbConn.close();
  }
  catch (Exception e)
  {
    // For the administrator insert, this prints the text with its ? placeholders, not the bound
    // values.
    System.out.println(strSQL);
    
    // if there was an error, print the exception and exit
    System.out.println(e.getMessage());
	e.printStackTrace();
    // Exit code 1 also follows a failed DROP, CREATE or INSERT, so no caller ever sees a partly
    // built schema reported as success.
    System.exit(1);
  }

}

}
