package com.intel.bts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/**
 * Basic Service class which handles connection to a local or remote service via TCL interface.
 */
public class SysConService {
    protected ClientApp clientApp;
    
    private ServiceType serviceType;
    private DeviceType deviceType;
    private String devicePath;
    private int deviceIndex;
    private String typeName;
    private String pathName;
    private int baseAddr;
    private int dataSize;
    private AccessMode accessMode;

    private BoardInfo boardInfo;
    
    protected String servicePath;
    /**
     * This stays null until a claim succeeds; closeService depends on that to skip closing.
     */
    protected String claimedServicePath;

    /**
     * Constructor function for SysConService.
     * @param capp Client side application
     * @param stype Service type
     * @param dtype Device type
     * @param dindex Device index
     * @param typename Service type name
     * @param pathname Hardware path name
     * @param addr Starting address used for servies which needs baseaddr and datasize 
     * as arguments (e.g. Master Service). leave 0 if not applicable
     * @param size Data size used for servies which needs baseaddr and datasize 
     * as arguments (e.g. Master Service). leave 0 if not applicable
     * @param mode Access mode used when claiming a Master Service with a data size
     * @throws java.io.IOException 
     */
    public SysConService(ClientApp capp, ServiceType stype, DeviceType dtype,
        int dindex, String typename, String pathname, int addr, int size, AccessMode mode)
        throws IOException {
        clientApp = capp;
        serviceType = stype;
        deviceType = dtype;
        deviceIndex = dindex;
        typeName = typename;
        pathName = pathname;
        baseAddr = addr;
        dataSize = size;
        accessMode = mode;

        // The connection check comes before any command, so a failure here has nothing to close.
        if (!clientApp.isConnected()) {
            throw new IOException("Failed to connect to System Console Server!\n");
        }
        // boardInfo must be set before the device path lookups below.
        boardInfo = clientApp.getMainBoardInfo();
        
        // get device path
        switch (deviceType) {
            case FPGA:
                devicePath = getFpgaDevicePath();
                break;
            // Every type other than FPGA, including MAX, takes the MAX lookup.
            case MAX:
            default:
                devicePath = getMaxDevicePath();
                break;
        }
        // Any failure while finding or claiming the service closes whatever was claimed and throws
        // a new IOException; the original message is only logged.
        try {
            // get service path
            servicePath = getServicePaths();
            // claim service
            if (!claimService()) {
                throw new IOException("Failed to claim service!\n");
            }

            String msg = String.format("Claim %s service succeed! Service path: %s, claimed path: %s.", serviceType.toString().toLowerCase(), servicePath, claimedServicePath);
            AppMain.myLogger.info(msg);
        } catch (IOException ex) {
            closeService();
            AppMain.myLogger.severe(ex.toString());
            String msg = String.format("Claim %s service failed! Type: %s Path: %s ", serviceType.toString().toLowerCase(), typeName, pathName);
            throw new IOException(msg);
        }
    }
    
    /**
     * Returns "" when no FPGA has deviceIndex; the path lookup then still runs with that empty
     * device path.
     */
    private String getFpgaDevicePath() {
        for (DeviceInfo fpgaInfo : boardInfo.getFpgaInfoArray()) {
            if (fpgaInfo.getDeviceIndex() == deviceIndex) {
                return fpgaInfo.getServicePath();
            }
        }

        return "";
    }
    
    private String getMaxDevicePath() {
        for (DeviceInfo maxInfo : boardInfo.getMaxInfoArray()) {
            if (maxInfo.getDeviceIndex() == deviceIndex) {
                return maxInfo.getServicePath();
            }
        }

        return "";
    }

    /**
     * This function specifies what service types are supported in our system and will be utilized by
     * <code>getServicePaths(...)</code>
     * @param stype ServiceType of the service
     * @return a boolean value indicating if the service type is supported
    */
    private boolean isServiceTypeSupported(ServiceType stype) {
        // This list must match the cases in claimService; other types fail before any command is
        // sent.
        switch (stype) {
            case MASTER:
            case SLAVE:
            case SLD:
            case DATA_PATTERN_CHECKER:
            case DATA_PATTERN_GENERATOR:    
            case LOOPBACK:                    
            case IO_BUS:    
            case ISSP:               
                return true;
            default:
                return false;
        }
    }
    
    /**
     * Get service paths in the system
     * 
     * Example TCL commands:<br>
     * For Quartus 14.1 and later, the command looks like:
     * <p><code>get_service_paths [-device device_path] [-type type_name] service_type</code></p>
     * 
     * For earlier versions, the command looks like:
     * <p><code> get_service_paths service_type</code></p>
     * @return A path name for a service
     * @throws java.io.IOException when failed to find any service with specified arguments
     */
    private String getServicePaths() throws IOException {
        ArrayList<String> sPathArray = new ArrayList<String>();
        if (!isServiceTypeSupported(serviceType)) {
            throw new IOException("Unsupported service type!");
        }
        String cmd;
        String resp = "";
        
        // Before 14.1 the command takes no -device or -type options, so the results are filtered
        // by device below instead.
        if ( QuartusVersionChecker.versionCompare(clientApp.getQuartusVersion(), "14.1").intValue() < 0 ) {
           cmd = String.format("get_service_paths %s", serviceType.toString().toLowerCase());
        }
        else if (typeName.isEmpty()) {
           cmd = String.format("get_service_paths -device %s %s", 
                 TclUtilities.tclQuote(devicePath), serviceType.toString().toLowerCase());
        }
        else {
           cmd = String.format("get_service_paths -device %s -type %s %s", 
                 TclUtilities.tclQuote(devicePath), typeName, serviceType.toString().toLowerCase());
        
        }
            
        resp = clientApp.runCmd(cmd).trim();
        AppMain.myLogger.fine("Service Path: " + resp);
        if (!resp.isEmpty()) {
            sPathArray = (ArrayList<String>) TclUtilities.splitTclList(resp);
            if ( QuartusVersionChecker.versionCompare(clientApp.getQuartusVersion(), "14.1").intValue() < 0 ) {
             // only keep the services under this device path
                ArrayList<String> tempSPathArray = new ArrayList<String>();
                for (String tempSPath : sPathArray) {
                    // The trailing "/" stops a device path such as "x/1" from matching paths under
                    // "x/10".
                    if (tempSPath.contains(String.format("%s/", devicePath))) {	// watch out "/"!!
                        tempSPathArray.add(tempSPath);
                    }
                }
                sPathArray = tempSPathArray;
            }
        }
        
        // The first matching path wins, in the order of the reply.
        for (String tempSPath : sPathArray) {
            // FPGA slave services are matched through their marker info
            if (ServiceType.SLAVE == serviceType && DeviceType.FPGA == deviceType) {
                // For FPGA slaves the match uses marker info: FULL_HPATH must contain pathName,
                // and before 14.1 TYPE_NAME must also contain typeName when present.
                MarkerGetInfo markerInfo = new  MarkerGetInfo(clientApp);
                Map sPathInfo = markerInfo.getInfo(tempSPath);
                if ( QuartusVersionChecker.versionCompare(clientApp.getQuartusVersion(), "14.1").intValue() < 0 
                      && sPathInfo.containsKey("TYPE_NAME")) {
                   String tempString = (String) sPathInfo.get("TYPE_NAME");
                   if (!tempString.contains(typeName)) {
                      continue;
                   }
                }
                if (sPathInfo.containsKey("FULL_HPATH")) {
                    String tempString = (String) sPathInfo.get("FULL_HPATH");
                    if (tempString.contains(pathName)) {
                        // The stored servicePath is already Tcl-quoted, so claimService inserts it
                        // as it is.
                        return TclUtilities.tclQuote(tempSPath.trim()); //Found the one we want!
                    }
                }
            } else {
                // This is a substring match, so an empty pathName matches the first path.
                if (tempSPath.contains(String.format("%s", pathName))) {
                    return TclUtilities.tclQuote(tempSPath.trim());				//Found the one we want!
                }
            }
        }
        
        //no matching service path
        String msg = String.format("Get %s service paths failed! Device: %s Type: %s ", serviceType.toString().toLowerCase(), TclUtilities.tclQuote(devicePath), typeName);
        // Reached only when no path matched.
        throw new IOException(msg);
    }
		/**
     * This function claims a service for use by the client application on the same
     * instance of the system console terminal utility
     * <p>NOTE For Master Service, which needs base address and data size information,
     * baseaddr and datasize should be passed in explicitly
     *
     * @return A boolean that indicates the success or failure of the function
    */
    private boolean claimService() {
        String cmd = "";
        String resp = "";
        
        switch (serviceType) {
            case MASTER:
              // A positive dataSize claims the address range, with baseAddr as eight hex digits,
              // e.g. 0x1000 becomes 0x00001000, and the mode by its enum name.
              if (dataSize > 0) {
                cmd = String.format("claim_service %s %s {} { { 0x%08x %d %s } }", 
                      serviceType.toString().toLowerCase(), servicePath, baseAddr, dataSize, accessMode.toString());
              }
              else if (dataSize == 0) {
                cmd = String.format("claim_service %s %s {}", serviceType.toString().toLowerCase(), servicePath);
              }
            break;
            case SLAVE:
            case SLD:
            case DATA_PATTERN_CHECKER:
            case DATA_PATTERN_GENERATOR:
            case LOOPBACK:
            case ISSP:
                cmd = String.format("claim_service %s %s {}", serviceType.toString().toLowerCase(), servicePath);
                break;
            case IO_BUS:
                // IO_BUS claims take the extra "kit" argument.
                cmd = String.format("claim_service %s %s kit {}", serviceType.toString().toLowerCase(), servicePath);
                break;
            default:
                break;
        }
        try {
            resp = clientApp.runCmd(cmd);
            // The claimed path is the trimmed reply; later commands quote it.
            claimedServicePath = resp.trim();
        } 
        catch (IOException ex) {
            AppMain.myLogger.severe(String.format("Failed to claim service: %s", cmd));
            AppMain.myLogger.severe(ex.toString());
            // The failure is reported as false, and the constructor turns it into an IOException.
            return false;
        }
        return true;

    }
    

  		/**
     * This function closes the claimed service if one has been claimed
     */
    public final void closeService()   {
        // Does nothing when no claim has succeeded; a failed close is logged, not thrown.
        if (null != claimedServicePath) {
            String cmd = 
                    String.format("close_service %s %s", serviceType.toString().toLowerCase(), TclUtilities.tclQuote(claimedServicePath));
            AppMain.myLogger.info(cmd);
            try {
                clientApp.runCmd(cmd);
            } catch(IOException ex) {
                AppMain.myLogger.severe(ex.toString());
            }
        }
        
     }
    
		/**
  	 * This enumerated type defines the service types of the system console
	*/
	public enum ServiceType {
        /**
         * The lower-cased constant names are sent as Tcl service types, e.g. DATA_PATTERN_CHECKER
         * becomes "data_pattern_checker", so renaming a constant changes the commands sent.
         */
        ALT_XCVR_CUSTOM,
        ALT_XCVR_RECONFIG_AEQ,
        ALT_XCVR_RECONFIG_DFE,
        ALT_XCVR_RECONFIG_EYE_VIEWER,
        ALT_XCVR_RECONFIG_MIFWRITER,
        BYTESTREAM,
        DASHBOARD,
        DATA_PATTERN_CHECKER,
        DATA_PATTERN_GENERATOR,
        DESIGN,
        DEVICE,
        GDBSERVER,
        IO_BUS,
        ISSP,
        JTAG_DEBUG,
        LOOPBACK,
        MARKER, 
        MASTER,
        MONITOR,
        PACKET,
        PLUGIN,
        PROCESSOR,
        SLAVE,
        SLD,
        TRACE,
        TRACE_DB,
        TRANSCEIVER_CHANNEL_RX,
        TRANSCEIVER_CHANNEL_TX,
        TRANSCEIVER_DEBUG_LINK,
        TRANSCEIVER_RECONFIG_ANALOG       
    }
    
		/**
  	 * This enumerated type defines all available device type in the system console
	*/
    public enum DeviceType {
        FPGA,
        MAX        
    }
    
		/**
  	 * This enumerated type defines all available access mode when claiming a service
	*/
    public enum AccessMode {
        /**
         * The names are sent upper-case, just as written, in MASTER range claims.
         */
        READONLY,
        READWRITE,
        EXCLUSIVE
    }
}
