package com.intel.bts;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the Quartus install under $QUARTUS_ROOTDIR. Each lookup that fails shows a warning dialog
 * and returns a fallback instead of throwing.
 */
public class QuartusVersionChecker {
    
    /**
     * Decide to use "/bin" or "/bin64"
     * @return "bin" or "bin64"
     */
    public static String getBinaryFolderName() {
        // Decide up to 32 or 64 mode
        String binFolder;
        if (isQuartus64BitMode()) binFolder="bin64"; else binFolder="bin";
        
        return binFolder;
    }
    
    /**
     * Get Quartus version.
     * 
     * @return String version
     */
    public static String getQuartusVersion() {
        // If the variable is unset, value is null and the path checked becomes "null/version.txt".
        String value = System.getenv("QUARTUS_ROOTDIR");
        FileInputStream fstream = null;
        DataInputStream in = null;
        BufferedReader br = null;
        
        try {
            if (new File(String.format("%s/version.txt", value)).exists()) {
                
                fstream = new FileInputStream(value+"/version.txt");
		in = new DataInputStream(fstream);
		br = new BufferedReader(new InputStreamReader(in));

		String strLine;
		// Read File Line By Line
		while ((strLine = br.readLine()) != null)   {
                    if (strLine.startsWith("Version=")) {
                        // The whole line must match, e.g. "Version=13.1.0 Build 162" gives "13.1.0
                        // Build 162". A value not starting with digits and a dot leaves the line
                        // unchanged, prefix included.
                        String version = strLine.trim().replaceAll("Version=(\\d+\\..*)", "$1");
                        // The first non-empty match wins; later lines are not read.
                        if (! version.isEmpty()) return version;
                    }
		}
            }
        } catch (IOException e) {
            System.err.println("Error: " + e.getMessage());
        }
        finally {
            try {
                if(null != br) br.close();
                if(null != in) in.close();
                if(null != fstream) fstream.close();
            } catch (IOException ex) {
                AppMain.myLogger.severe(ex.toString());
            }
        }
        
         // Notification
        MsgBox.warnDialog("Warning",
                    null, "Failed to read version.txt from $QUARTUS_ROOTDIR.",
                    "Please use Quartus v13.1 or newer."
                    + "\n$QUARTUS_ROOTDIR should be pointed to the Quartus system directory."
                    + "\nCurrent $QUARTUS_ROOTDIR = " + value);
        
        // Also reached when the file exists but has no usable Version= line, or when reading
        // fails.
        return "";
    }
    
    /** 
     * Get Quartus edition
     * 
     * @return String edition
     */
    public static String getQuartusEdition() {
        String value = System.getenv("QUARTUS_ROOTDIR");
        FileInputStream fstream = null;
        DataInputStream in = null;
        BufferedReader br = null;

        try {
            if (new File(String.format("%s/version.txt", value)).exists()) {
                
                fstream = new FileInputStream(value+"/version.txt");
		in = new DataInputStream(fstream);
		br = new BufferedReader(new InputStreamReader(in));

		String strLine;
		// Read File Line By Line
		while ((strLine = br.readLine()) != null)   {
                    if (strLine.startsWith("Edition=")) {
                        // Removes every "Edition=" in the line; the first non-empty result wins.
                        String edition = strLine.trim().replaceAll("Edition=", "");
                        if (! edition.isEmpty()) return edition;
                    }
		}
            }
        } catch (IOException e) {
            System.err.println("Error: " + e.getMessage());
        }
        finally {
            try {
                if(null != br) br.close();
                if(null != in) in.close();
                if(null != fstream) fstream.close();
            } catch (IOException ex) {
                AppMain.myLogger.severe(ex.toString());
            }
        }
        
         // Notification
        MsgBox.warnDialog("Warning",
                    null, "Failed to read version.txt from $QUARTUS_ROOTDIR.",
                    "Please use Quartus v13.1 or newer."
                    + "\n$QUARTUS_ROOTDIR should be pointed to the Quartus system directory."
                    + "\nCurrent $QUARTUS_ROOTDIR = " + value);
        
        // An empty string means unknown, returned after the warning.
        return "";
    }
    
    /**
     * Whether to use 64-bit of Quartus
     * 
     * @return boolean mode (true is 64-bit mode)
     */
    public static boolean isQuartus64BitMode() {
        String value = System.getenv("QUARTUS_ROOTDIR");

        // This is the JVM's data model, not the operating system's.
        String bitMode = System.getProperty("sun.arch.data.model");
        // A 32-bit JVM accepts only bin; a 64-bit one prefers bin64 and falls back to bin. Any
        // other case warns and returns false.
        if ( bitMode.matches(".*32.*") ) {
            // 32-bit system
            if (new File(String.format("%s/bin", value)).exists()) {
                // 32-bit mode
                return false;
            }
        } else if ( bitMode.matches(".*64.*") ) {
            // 64-bit system
            if (new File(String.format("%s/bin64", value)).exists()) {
                return true; 
            } else if (new File(String.format("%s/bin", value)).exists()){
                // OK to use 32-bit mode if 64-bit system
                return false;
            }
        }

        // Notification
        MsgBox.warnDialog("Warning",
                    null, "Failed to identify the bit mode.",
                    "Current bitMode value is " + bitMode + "\nCurrent $QUARTUS_ROOTDIR = " + value);
        // Suggest to use 32-bit mode.
        return false;
    }
    
    /**
     * Compare two version strings.
     *   ex. "11.1sp2", "11.1sp12", $Revision: xxx")
     * 
     * @param str1
     * @param str2
     * @return 
     *     0: if equal;
     *     1: if str1 > str2;
     *    -1: if str1 < str2
     */
    public static Integer versionCompare(String str1, String str2) {
        // Splits on each non-digit: "11.1sp2" gives [11, 1, "", 2]. Adjacent separators make empty
        // pieces, and trailing empty pieces are dropped.
        String[] vals1 = str1.trim().split("\\D");
        String[] vals2 = str2.trim().split("\\D");
        
        // Pieces are first compared as strings, so "01" and "1" count as different here. With an
        // equal common prefix the longer list is greater, so "1.0" < "1.0.0".
        int i=0;
        // set index to first non-equal ordinal or length of shortest version string
	while (i<vals1.length && i<vals2.length && vals1[i].equals(vals2[i])) 
        {
          i++;
        }
	// compare first non-equal ordinal number
        if ( i<vals1.length && i<vals2.length ) 
        {
            // If either differing piece is empty or too large for int, parsing fails and the
            // result is 0, e.g. "11.1sp2" against "11.1.2".
            try {
                int val1 = Integer.valueOf(vals1[i]);
                int val2 = Integer.valueOf(vals2[i]);
                int diff = val1<val2?-1:val1==val2?0:1;
            
                return Integer.signum(diff);
            } catch (NumberFormatException ex) {
                AppMain.myLogger.severe(ex.toString());
                return 0;
            }
        }
        else 
        {
            // the strings are equal or one string is a substring of the other
            // e.g. "1.0.1.2" = "1.0.1.2"
            //      "1.0" < "1.0.0.1"
            return Integer.signum(vals1.length - vals2.length);
        }
    }
}
