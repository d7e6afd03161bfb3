/*
 * Loads two property files from the working directory into static tables and serves lookups from
 * them. Either getter triggers a load on first use, and every load rereads and replaces both
 * tables.
 */
package org.dalritix.edms.client;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class Configuration
{
    private static Properties props = null;
    private static Properties propsWipoScan = null;
    
    /**
     * Loads both property files from the working directory.
     * @return false if either file cannot be read
     */
    public static boolean initialize()
    {
    	// Both tables exist before any file is read. A failed or partial load is therefore never
    	// retried by the getters, and missing keys come back as null.
    	props = new Properties();
    	propsWipoScan = new Properties();
    	FileInputStream fis = null;
        try {
            fis = new FileInputStream("IpasEDocHandler.properties");
            props.load(fis);
            fis.close();
        }catch(IOException ioe) {
            return false;
        }
        
    	// The second file is read only if the first loaded, because a failure there has already
    	// returned false.
    	fis = null;
        try {
            fis = new FileInputStream("WIPOScan.ini");
            propsWipoScan.load(fis);
            fis.close();
        }catch(IOException ioe) {
            return false;
        }
        
        return true;
    }
    
    public static String getProperty(String propName)
    {
    	// Checking only this table is enough, since initialize always fills both together.
    	if (props==null)
    		initialize();
    	
        return props.getProperty(propName);
    }
    public static String getWipoScanProperty(String propName)
    {
    	if (propsWipoScan==null)
    		initialize();
    	
        return propsWipoScan.getProperty(propName);
    }

}
