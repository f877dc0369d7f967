package com.intel.bts;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * objective : get information ([key => value] pair) that get from marker file on System Console Server
 */
public class MarkerGetInfo {
    
    // constructor
    public MarkerGetInfo(ClientApp capp)
    {
        clientApp = capp;
    }

    // get information with marker file
    public Map getInfo(String path) throws IOException{
        Map infoMap = new HashMap();
        
        String resp = clientApp.runCmd(String.format("marker_get_info %s", TclUtilities.tclQuote(path)));
        
        List<String> infoArray = TclUtilities.splitTclList(resp);
        // The flat Tcl list is read as key/value pairs. A trailing odd element is dropped: 5 items
        // give 2 pairs. A repeated key keeps its last value.
        for(int i=0; i<infoArray.size()/2; i++){
            infoMap.put(infoArray.get(i*2).trim(),infoArray.get(i*2+1).trim());
        }
        
        return infoMap;
    }
    
    private final ClientApp clientApp;
}
