/*
 * Turns ClientApp's matched boards into a list of JTAG cable names, one per board, in the same
 * order. The constructor throws IOException instead of building the object when ClientApp reports
 * no server connection.
 */
package com.intel.bts;

import java.io.IOException;
import java.util.ArrayList;

/**
 * objective : library for JTAG cable selection 
 */
// JTAG cable selector library
public class JtagSelectorLib {
    // constructor
    public JtagSelectorLib(ClientApp capp) throws IOException {
        clientApp = capp;
        
        if(!clientApp.isConnected()){
            throw new IOException("Failed to connect to System Console Server!\n");
        }
    }

    // list JTAG cables
    public ArrayList<String> listJtagCables() {
        ArrayList<String> jtagCableArray = new ArrayList<>();
        
        // An empty board list yields an empty name list rather than an error.
        ArrayList<BoardInfo> matchedBoardInfoArray = clientApp.getMatchedBoardInfoArray();
        for(BoardInfo boardInfo : matchedBoardInfoArray){
            jtagCableArray.add(boardInfo.getJtagCableName());
        }
        
        return jtagCableArray;
    }

    private final ClientApp clientApp;                  // ClientApp
}
