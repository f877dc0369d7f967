/*
 * Builds the list of boards attached to the System Console server. It asks for every device
 * service path, reads each device's marker info into a key/value map, and keeps only the maps that
 * carry JTAG_CABLE_NAME. It then groups those maps into one BoardInfo per distinct cable name.
 * Within a board, a device whose name (cut at the last '@') matches ClientApp's MAX or FPGA regex
 * is also filed as a MAX or FPGA entry. Both lists are fields filled in place, so
 * retrieveBoardsInfo must run the map step before the grouping step, and the finished board list
 * is handed to ClientApp.
 */
package com.intel.bts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// class to manage List-of-BoardInfo
public class JtagInfo 
{
    // constructor
    public JtagInfo(ClientApp capp)
    {
        clientApp = capp;
    }

    // retrieve JTAG_CABLE_NAME and its related MAX and FPGA information
    public void retrieveBoardsInfo()
    {
        // Order matters: the grouping step only reads deviceInfoMapArray, so running it first
        // would yield no boards.
        createDeviceInfoMapArray();
        createBoardInfoArray();
        // Passes the same list object that getBoardInfoArray returns, not a copy.
        clientApp.setBoardInfoArray(boardInfoArray);
    }

    // create deviceInfoMapArray
    private void createDeviceInfoMapArray()
    {
        try{
            String resp = clientApp.runCmd("get_service_paths device");
            // An empty reply logs an error and leaves the device list empty, so no boards are
            // built from it.
            if(!resp.isEmpty()){
                List<String> devicePathArray = TclUtilities.splitTclList(resp);
                for (String devicePath : devicePathArray) {
                    Map deviceInfoMap = new MarkerGetInfo(clientApp).getInfo(devicePath);
                    if(deviceInfoMap.containsKey("JTAG_CABLE_NAME")){
                        // Stores the path inside the map so each kept device's info carries its
                        // own service path.
                        deviceInfoMap.put("SERVICE_PATH", devicePath);
                        deviceInfoMapArray.add(deviceInfoMap);
                    }
                }
                // The count covers every returned path, including devices dropped for lacking a
                // cable name.
                AppMain.myLogger.info(String.format("%d device detected: %s", devicePathArray.size(), resp));
            }else{
                AppMain.myLogger.severe("No device detected!");
            }
        }catch(IOException ex){
            AppMain.myLogger.severe(ex.toString());
        }
    }

    
    // create boardInfoArray
    private void createBoardInfoArray()
    {
        for(Map deviceInfoMap : deviceInfoMapArray){
            if(deviceInfoMap.containsKey("JTAG_CABLE_NAME") && deviceInfoMap.containsKey("DEVICE_NAME")){
                // get JTAG_CABLE_NAME and DEVICE_NAME
                String jtagCableName = deviceInfoMap.get("JTAG_CABLE_NAME").toString();
                // The greedy group keeps everything before the last '@': "A@B@C" becomes "A@B",
                // and a name without '@' is left unchanged.
                String deviceName = deviceInfoMap.get("DEVICE_NAME").toString().replaceAll("(.*)\\@.*","$1");       // remove @X{} information
                
                // add deviceInfoMap to its boardInfo object
                BoardInfo boardInfo = null;
                
                // find for existing boardInfo object
                for(BoardInfo bdInfo : boardInfoArray){
                    // Boards are keyed by exact cable-name equality, so all devices on one cable
                    // end up in a single BoardInfo.
                    if(bdInfo.getJtagCableName().equals(jtagCableName)){
                        boardInfo = bdInfo;
                        break;
                    }
                }
                
                // add new boardInfo object to boardInfoArray
                if(null == boardInfo){
                    boardInfo = new BoardInfo(jtagCableName);
                    boardInfoArray.add(boardInfo);
                }
                
                // add deviceInfo into the right array
                boardInfo.addDeviceInfo(deviceInfoMap);

                // for system MAX device, need clientApp.getMaxNameRegex()
                if(deviceName.matches(clientApp.getMaxNameRegex())){
                    boardInfo.addMaxInfo(deviceInfoMap);
                }
                
                // for FPGA device, need clientApp.getFpgaNameRegex()
                if(deviceName.matches(clientApp.getFpgaNameRegex())){
                	boardInfo.addFpgaInfo(deviceInfoMap);
                }
            }
        }
        
        // display boardInfoArray
        String boardInfoText = "Board Info";
        for(int i=0;i<boardInfoArray.size();i++){
            boardInfoText += String.format("\n    %d) %s",(i+1), boardInfoArray.get(i).getJtagCableName());
            
            for(int m=0; m<boardInfoArray.get(i).getMaxInfoArray().size(); m++){
                boardInfoText += String.format("\n      System MAX: %s", boardInfoArray.get(i).getMaxInfoArray().get(m).getDeviceName().replaceAll("(.*)\\@.*","$1"));
            }
            
            // show FPGA name
            for(int n=0; n<boardInfoArray.get(i).getFpgaInfoArray().size(); n++){
                boardInfoText += String.format("\n      FPGA: %s", boardInfoArray.get(i).getFpgaInfoArray().get(n).getDeviceName().replaceAll("(.*)\\@.*","$1"));
            }
        }
        AppMain.myLogger.info(boardInfoText);
    }
    
    // get boardInfoArray
    public ArrayList<BoardInfo> getBoardInfoArray()
    {
        return boardInfoArray;
    }
    
    private final ClientApp clientApp;
    private final ArrayList<Map> deviceInfoMapArray = new ArrayList<>();
    private final ArrayList<BoardInfo> boardInfoArray = new ArrayList<>();
}
