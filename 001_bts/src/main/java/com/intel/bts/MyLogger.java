/*
 * Hands out one shared java.util.logging Logger and, on the first successful call, attaches a
 * FileHandler writing to bts_log.xml or bts_log.txt in the working directory. The format flag
 * matters only until a handler exists; if creating the handler fails, the error is logged and the
 * next call tries again.
 */
package com.intel.bts;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * objective : application specific Logger
 */
// application specific Logger
public class MyLogger {

    // get MyLogger instance
    public static Logger getInstance(boolean format){

        if(null == fileHandler){
            addFileHandler(log, format);
        }
        
        return log;

    }
    
    // add FileHandler with format (XML : true, simple text : false)
    private static void addFileHandler(Logger log, boolean format){
        try
        {
            if(format){
                // FileHandler's default formatter writes XML records, so no formatter is set here.
                fileHandler  = new FileHandler("bts_log.xml");
            }
            else{
                fileHandler  = new FileHandler("bts_log.txt");
                fileHandler.setFormatter(new SimpleFormatter());
            }
        }
        catch (IOException | SecurityException ex)
        {
            log.severe(ex.getMessage());
        }
        if(null != fileHandler){
            log.addHandler(fileHandler);
        }
    }

    private static final Logger log = Logger.getLogger(MyLogger.class.getName());
    private static FileHandler fileHandler;
}
