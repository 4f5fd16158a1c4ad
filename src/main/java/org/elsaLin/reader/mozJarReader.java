/*
 * Reads translation entries one at a time from a jar file on disk. getNextFile moves to the next
 * jar entry, copies its bytes to a temp file, and prepares a parser based on the name's ending.
 * .properties entries are loaded into Properties and .dtd entries are read through a UTF-8 reader
 * scanned for ENTITY declarations. .gif entries go to TranslationFile as binary and any other
 * entry becomes raw content. getNextPhrase then uses fileType to produce one key and text per call
 * in SourcePhraseSingleton, so it must follow getNextFile for each entry. When the source language
 * is not "en", the text is also stored as the translation.
 */
package org.elsaLin.reader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.elsaLin.SourcePhraseSingleton;
import org.elsaLin.TranslationFile;

public class mozJarReader extends translationsReader {
    
    private JarEntry je;
    /**
     * Holds the jar's stream at first, then is reassigned to a stream over each temp file; jis
     * keeps its own reference to the jar stream.
     */
    private FileInputStream fis;
    private JarInputStream jis;
    /**
     * Wraps jis, whose reads return -1 at the end of the current entry, so copyToTemp copies
     * exactly one entry.
     */
    private BufferedInputStream bis;

    private String sourceJarFileName;

    /**
     * Temp copy of the current entry, deleted by resetFile when the next entry is opened or the
     * jar ends.
     */
    private File tempFile;
    
    private String currentFileName;
    
    /**
     * Chooses the parser in getNextPhrase; FILETYPE_UNKNOWN, set by resetFile, makes getNextPhrase
     * read nothing.
     */
    private int fileType;
    private static final int FILETYPE_PROPERTIES = 1;
    private static final int FILETYPE_DTD = 7;
    private static final int FILETYPE_UNKNOWN = 8;
    private static final int FILETYPE_UNSUPPORTED = 9;
    
    private static final int STATUS_COMMENT_WAITING = 1;
    private static final int STATUS_COMMENT_BEGUN = 2;
    private static final int STATUS_COMMENT_JUMP = 3;
    private static final int STATUS_COMMENT_SCOPE = 4;
    private static final int STATUS_COMMENT_NOTE = 5;
    /**
     * readDTDEntity starts in the key state and switches to the text state once whitespace ends
     * the key.
     */
    private static final int STATUS_ENTITY_KEY = 6;
    private static final int STATUS_ENTITY_TEXT = 7;
    
    private static final int SCOPE_FILE = 1;
    private static final int SCOPE_BLOCK = 2;
    private static final int SCOPE_KEY = 3;
    
    /**
     * Matched without regard to case against the characters collected after a '<'.
     */
    private static final String TOKEN_ENTITY = "!ENTITY";
    private static final String TOKEN_COMMENT = "!--";
    
    private static final String TOKEN_LOCNOTE = "LOCALIZATION";
    private static final String TOKEN_BEGINBLOCK = "BEGIN";
    private static final String TOKEN_ENDBLOCK = "END";
    
    private Properties prop = null;
    /**
     * Keys of prop, handed out one per getNextPropertiesPhrase call in the order Properties gives
     * them, which need not match the file.
     */
    private Enumeration propertyNames = null;
    
    InputStreamReader isr = null;
    /**
     * Open reader on a DTD temp file; it is kept across getNextPhrase calls so each call resumes
     * where the last one stopped, and resetFile closes it.
     */
    BufferedReader br = null;
    
    StringBuffer  rawBuffer = null;
    
    /**
     * Starts empty, which is not "en", so translations are set unless the caller sets "en".
     */
    private String strSourceLanguageCode="";
    
    public mozJarReader(String install, String source) throws IOException, FileNotFoundException {
        super(install, source);

        this.sourceJarFileName = source;

        // Opens the jar for sequential reading; a missing file throws from the constructor.
        fis = new FileInputStream(source);
        jis = new JarInputStream(fis);
        bis = new BufferedInputStream(jis);

    }
    
    /**
     * Returns null, and closes the jar, when the jar has no more entries. Every entry is copied to a
     * temp file first, since its bytes can only be read from the jar stream before the next entry is
     * opened.
     */
    public TranslationFile getNextFile() throws IOException {
        TranslationFile result=null;

        je = jis.getNextJarEntry();

        if (je != null) {

            currentFileName = je.getName();
            System.out.println("Next File : " + currentFileName);
            
            result = new TranslationFile(currentFileName);
            
            // Closes and deletes the previous entry's temp file before a new one is made, and clears
            // fileType so that a .gif entry yields no phrases.
            resetFile();
            
            if (currentFileName.endsWith(".properties")) {
                tempFile = copyToTemp(je, bis);
                // setupReadPropertiesFile closes this stream once Properties has loaded it.
                fis = new FileInputStream(tempFile);
                setupReadPropertiesFile(fis);
            } else if (currentFileName.endsWith(".dtd")) {
                tempFile = copyToTemp(je, bis);
                fis = new FileInputStream(tempFile);
                setupReadDTDFile(fis);
            } else if (currentFileName.endsWith(".gif")) {
                tempFile = copyToTemp(je, bis);
                result.handleBinaryFile(tempFile);
            } else {
                tempFile = copyToTemp(je, bis);
                // readUnsupportedFileType reads from the field fis rather than its argument, so
                // this assignment must come before that call.
                fis = new FileInputStream(tempFile);
                result.addRawContent(readUnsupportedFileType(tempFile));
            }
            
        } else {
            // At the end of the jar this removes the last temp file and closes the DTD reader
            // before the jar stream is closed.
            resetFile();
            jis.close();
            result = null;
        }
        return result;
    }
    
    public String getSourceLanguageCode() {
        return strSourceLanguageCode;
    }
    
    public void setSourceLanguageCode(String srcLangCode) {
        strSourceLanguageCode = srcLangCode;
    }
    
    /**
     * A closed br stays non-null, so a later call closes it again.
     */
    private void resetFile() throws IOException {
        fileType=FILETYPE_UNKNOWN;
        if (br != null) {
            br.close();
        }
        if (tempFile != null) {
            tempFile.delete();        
        }
    }
    
    public void getNextPhrase() throws IOException {
        
        SourcePhraseSingleton.instance().reset();

        if (fileType==FILETYPE_PROPERTIES) {
            getNextPropertiesPhrase();
        } else if (fileType==FILETYPE_DTD) {
            getNextDTDPhrase();
        } else if (fileType==FILETYPE_UNSUPPORTED) {
            // Unsupported entries produce no phrases, so the caller's phrase loop stops at once.
            SourcePhraseSingleton.instance().phrase().makeEmpty();
        }
        if (!SourcePhraseSingleton.instance().phrase().isEmpty()) {
            System.out.println("Read: " + SourcePhraseSingleton.instance().phrase().getKey());
        } else {
            System.out.println("MozJarReader::getNextPhrase = null");
        }
    }
    
    /**
     * Properties.load reads the stream as ISO 8859-1 with backslash escapes, unlike the UTF-8 used
     * for DTD entries.
     */
    private void setupReadPropertiesFile(FileInputStream fis) throws IOException {
        
        fileType=FILETYPE_PROPERTIES;
        
        prop = new Properties();
        prop.load(fis);
        fis.close();
        
        propertyNames = prop.propertyNames();
    }
    
    private void getNextPropertiesPhrase() {
        String key="";
        String text="";
        
        // One key per call; once the keys run out the phrase is made empty.
        if (propertyNames.hasMoreElements()) {
            key = (String)propertyNames.nextElement();
            text = prop.getProperty(key);
            SourcePhraseSingleton.instance().phrase().setKey(key);
            SourcePhraseSingleton.instance().phrase().setText(text);
            if (!strSourceLanguageCode.equalsIgnoreCase("en")) {
                SourcePhraseSingleton.instance().phrase().setTranslation(text);
            }
        } else {
            SourcePhraseSingleton.instance().phrase().makeEmpty();
        }
    }
    
    private void setupReadDTDFile(FileInputStream fis) throws UnsupportedEncodingException {
        
        fileType=FILETYPE_DTD;
        
        // The UTF-8 decoding applies to every DTD entry read through readNextDTDChar.
        isr = new InputStreamReader(fis, "UTF-8");
        br = new BufferedReader(isr);
    }
    
    private void getNextDTDPhrase() throws IOException {
        readNextDTDEntry();
   }
    
    /**
     * Skips to a '<' and collects the following characters; "!--" drops the tag, and "!ENTITY"
     * parses one entity and ends the call. For example, "<!ELEMENT x>" never matches either token
     * and is dropped at its '>'. If the stream ends first, the phrase stays empty from the reset.
     */
    private void readNextDTDEntry() throws IOException {
        boolean entryDone=false;
        
        StringBuffer segmentBuffer = null;
        boolean entityBegun=false;
        int number=0;
        char letter;
        
        
        while (!entryDone) {
            number = readNextDTDChar();
            if (number != -1) {
                letter = (char)number;
                if (entityBegun) {
                    segmentBuffer.append(letter);
                    // The match is tested after every character, so "<!entity" also matches and a
                    // comment is abandoned once "!--" is seen.
                    if (segmentBuffer.toString().equalsIgnoreCase(TOKEN_COMMENT)) {
                        entityBegun=false;
                        continue;
                    } else if (segmentBuffer.toString().equalsIgnoreCase(TOKEN_ENTITY)) {
                        readDTDEntity();
                        if (!strSourceLanguageCode.equalsIgnoreCase("en")) {
                            // The check skips an entity cut off by the end of the stream, which
                            // sets no text.
                            if (!SourcePhraseSingleton.instance().phrase().isEmpty()) {
                                SourcePhraseSingleton.instance().phrase().setTranslation(SourcePhraseSingleton.instance().phrase().getText());
                            }
                        }
                        entryDone=true;
                        continue;
                    } else {
                        // to catch empty tags like <> and reset
                        if (letter == '>') {
                            entityBegun=false;
                        }
                    }
                } else {
                    if (letter=='<') {
                        entityBegun=true;
                        segmentBuffer = new StringBuffer();
                    } else {
                        // skipping to next <
                        continue;
                    }
                }
            } else {
                // if no more characters available
                entryDone=true;
            }
        }
    }
    
    /**
     * Parses what follows "!ENTITY"; for example, " a.b 'say "hi"'>" gives key "a.b" and text: say
     * "hi". A space, tab or line break ends the key. The text lies between matching quotes, so the
     * other quote kind stays in it, and characters between key and quote are ignored.
     */
    public void readDTDEntity() throws IOException {
        String key=null;
        String text=null;
        StringBuffer entityBuffer=null;
        int status=STATUS_ENTITY_KEY;
        boolean keyBegun=false;
        boolean textBegun=false;
        boolean more=true;
        int number=0;
        char letter;
        // Never compared before an opening quote sets it, because textBegun stays false until
        // then.
        char endChar='z';
        while (more) {
            number = readNextDTDChar();
            if (number != -1) {
                letter = (char)number;
                switch (status) {
                    case STATUS_ENTITY_KEY:
                        if (keyBegun) {
                            // The key ends at the first whitespace, so in " a.b 'x'>" the key is
                            // "a.b".
                            if (letter == ' ' || letter == '\t' || letter == '\n' || letter == '\r') {
                                key = entityBuffer.toString();
                                status=STATUS_ENTITY_TEXT;
                                textBegun=false;
                                continue;
                            } else {
                                entityBuffer.append(letter);
                            }
                        } else {
                            // Leading spaces and tabs before the key are skipped; any other
                            // character starts the key.
                            if (letter != ' ' && letter != '\t') {
                                keyBegun = true;
                                entityBuffer = new StringBuffer();
                                entityBuffer.append(letter);
                            } else {
                                continue;
                            }
                        }
                        break;
                    case STATUS_ENTITY_TEXT:
                        if (textBegun) {
                            if (letter==endChar) {
                                text = entityBuffer.toString();
                                // skip up to the closing >
                                readDTDSkip();
                                more=false;
                                continue;
                            } else {
                                entityBuffer.append(letter);
                            }
                        } else {
                            if(letter=='"' || letter=='\'') {
                                textBegun = true;
                                entityBuffer = new StringBuffer();
                                endChar=letter;
                                continue;
                            }
                        }
                        break;
                }
            } else {
                more=false;
            }
        }
        // key or text is still null only when the stream ended early. An empty quoted value still
        // passes.
        if (key != null && text != null) {
            SourcePhraseSingleton.instance().phrase().setKey(key);
            SourcePhraseSingleton.instance().phrase().setText(text);
        }
    }
    
    /**
     * All DTD reads go through br, so the scanners share one position in the file; -1 means end of
     * stream.
     */
    private int readNextDTDChar() throws IOException {
        return br.read();
    }
    
    /**
     * Reads and drops characters up to and including the next '>', or to the end of the stream.
     */
    private void readDTDSkip() throws IOException {
        int number=0;
        char letter;
        boolean more=true;
        
        while (more) {
            number = readNextDTDChar();
            if (number != -1) {
                letter = (char)number;
                if (letter == '>') {
                    more=false;
                } else {
                    continue;
                }
            } else {
                more=false;
            }
        }
    }
    
    /**
     * Reads bis byte by byte until -1, which JarInputStream returns at the end of the current
     * entry. createTempFile with a null suffix uses ".tmp".
     */
    private File copyToTemp(JarEntry e, BufferedInputStream bis) throws IOException{
        
        // Creating the temporary file to copy to
        File temp = File.createTempFile("MTT_", null);
        
        //try to make sure it's deleted on exit
        temp.deleteOnExit();
        
        //Creating streams for the copy
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        
        fos = new FileOutputStream(temp);
        bos = new BufferedOutputStream(fos);
        
        int trans;
        boolean theEnd=false;

        
        while(!theEnd) {
            trans = bis.read();
            if (trans == -1) {
                theEnd = true;
            } else {
                bos.write(trans);
            }
        }
        // Closing flushes the buffered bytes; without it the temp file could be cut short before
        // it is reopened.
        bos.close();
        return temp;
    }
    
    /**
     * Decodes the temp file with the platform default charset; the capacity comes from the file's
     * byte length, which bounds the number of chars. Setting FILETYPE_UNSUPPORTED makes
     * getNextPhrase return an empty phrase for this entry.
     */
    private String readUnsupportedFileType(File tempFile) throws IOException {
        StringBuffer rawBuffer=null;
        long fileSize;
        
        fileType=FILETYPE_UNSUPPORTED;
        fileSize = tempFile.length();
        
        rawBuffer = new StringBuffer((int)fileSize);
        
        char letter;
        int number=0;
        
        InputStreamReader isr = new InputStreamReader(fis); 
        BufferedReader br = new BufferedReader(isr);
        
        boolean theEnd=false;
        while (!theEnd) {
            number = br.read();
            if (number==-1) {
                theEnd = true;
            } else {
                letter = (char)number;
                rawBuffer.append(letter);
            }
        }
        // Closing br also closes the field fis it wraps.
        br.close();
        return rawBuffer.toString();
    }

}
