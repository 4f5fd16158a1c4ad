package org.elsaLin;

/**
 * This class is responsible for initialising the configuration
 * properties for elsaLin.  We use a singleton model for this.
 * <P> 
 * The reading of the elsaLin.properties file is done as soon
 * as we create elsaLinConfigurationProperties.
 */
public class elsaLinConfigurationProperties {
    
   private java.util.Properties props;
    
    private static elsaLinConfigurationProperties _instance = null;
    
    /**
     * Basic singleton access method to elsaLinConfigurationProperties.
     * @return a populated elsaLinConfigurationProperties instance.
     */
    public static elsaLinConfigurationProperties instance() {
              
        // Created on the first call only. The properties file is read once and every later call
        // reuses that instance.
        if(_instance == null) {
            _instance = new elsaLinConfigurationProperties();
        }
        return _instance;
    }
    
    /** Creates a new instance of configurationProperties to
     * read a elsaLin.properties file in the working directory
     * The Java properties convention is used.
     */
    protected elsaLinConfigurationProperties() {
        try {
            // Read from the working directory. If the file is missing or unreadable, the process
            // exits with status 1, so props is always loaded once construction returns.
            java.io.FileInputStream  fis =
              new java.io.FileInputStream("elsaLin.properties");
            props = new java.util.Properties();
            props.load(fis);
            fis.close();
        }
        
        
        catch (Exception e) {
            System.out.println("Properties file exception");
            System.exit(1);
        }

    }
    
    /**
     * Returns null for a key that is not in the file.
     */
    public String getProperty(String keyName) {
         return props.getProperty(keyName);
    }
}
