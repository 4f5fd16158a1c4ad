package org.elsaLin;

/** 
 * This elsaLin class is the main starting point for the localisation dashboard.
 */
public class elsaLin {
    
    /**
     * Notes the quality level of a database translated phrase.
     */   
    public static int ACCEPTED_QUALITYID = 1;
    /**
     * Quality IDs stored with translations. The lookup queries sort by Quality_ID ascending and
     * take the first row, so a lower ID is preferred.
     */
    public static int MANUALTRANSLATION_QUALITYID = 2;
    public static int ARCHIVEDTRANSLATION_QUALITYID = 3;
    public static int ATTEMPT_1_TRANSLATION_QUALITYID = 4;
    public static int ATTEMPT_2_TRANSLATION_QUALITYID = 5;
    public static int ATTEMPT_3_TRANSLATION_QUALITYID = 6;
    public static int QUALITY_UNKNOWN = 7;
    
    public elsaLin() {

    }

    /**
     * The main method.
     * Takes a parameter of <UL>
     * <LI> translate
     * <LI> archive
     * <LI> createDB
     * <LI> showArchives
     * </UL>
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        try {
            // With no arguments this throws, and the handler below prints the message.
            String command = args[0];
        
            // Built before the command is checked, so it is also created for an unrecognised command.
            commandCenter myCommandCenter = new commandCenter(command);
            if (command.equalsIgnoreCase("translate")) {
                
                // translate needs four more arguments in this order. If one is missing, the
                // handler below prints the message and exits with status 1.
                String sourceFile = args[1];
                String destFile   = args[2];
                String preferredArchiveDictionary = args[3];
                String logDatabaseDBInstall = args[4];               
                                
                myCommandCenter.doTranslateCommand(sourceFile, 
                                destFile,  
                                preferredArchiveDictionary,
                                logDatabaseDBInstall); 
             
            }
                else if(command.equalsIgnoreCase("archive")) {
                    // For archive the language code comes first and the source file second.
                    String languageCode = args[1];
                    // note that archive parameter semantics differ to the translate options 
                    String sourceFile = args[2];
                    String archiveName = args[3];
                    // command for archiving from one dictionary to another is here
                    myCommandCenter.doArchiveCommand(sourceFile, languageCode, archiveName);
                                     
                } 
                else if (command.equalsIgnoreCase("createDB")) {
                    myCommandCenter.createTranslationsDatabase();
                    
                }
                else if (command.equalsIgnoreCase("showArchives")) {
                    myCommandCenter.doShowArchivesCommand();
                }
                else {
                    System.out.println("Un-recognised command");
                    System.exit(1);
                }
            
            
        }
        catch (Exception e) { 
            // Every failure prints only the message and exits with status 1.
            System.out.println(e.getMessage());
            System.exit(1);
        }
    }
    
}
