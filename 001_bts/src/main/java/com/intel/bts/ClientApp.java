/*
 * Starts a system-console server from the install named by QUARTUS_ROOTDIR, reads the TCP port it
 * prints, connects a ClientLib to that port and uses netstat to find the PID listening there.
 * Callers send text commands through runCmd, which blocks for each result. Board lists are set
 * from outside; from them it picks boards whose device names match the MAX and FPGA regexes, and
 * it reads the main board's devices by cable name. getCableIndex runs jtagconfig to turn the
 * selected cable into a 1-based position, which is also stored in the static mainCableIndex.
 * tearDown closes the connection and destroys the server process.
 */
package com.intel.bts;

import static com.intel.bts.AppMain.myLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClientApp{
    
    /**
     * Order matters: attachServer reads quartusVersion to choose the server path, so the version
     * is read first. A failed PID lookup is only logged and leaves javaPID at -1, and
     * killJavaProcess then refuses to act.
     */
    public ClientApp() throws IOException{
        this.quartusVersion = QuartusVersionChecker.getQuartusVersion();
        this.serverPort = attachServer();
        // attachServer returns 65536 when no port line was read, one more than maxPort. A failed
        // start therefore ends here with an IOException, before any ClientLib is built.
        if (maxPort < this.serverPort) {
            String msg = String.format("ServerPort %s is not a valid TCP port.", this.serverPort);
            throw new IOException(msg);
        }
        clientLib = new ClientLib(this.serverPort);
        
        this.javaPID = getJavaPID(this.serverPort);
        if(this.javaPID == -1){
            String msg = String.format("get java process PID failed.");
            myLogger.severe(msg);
        } else {
            String msg = String.format("java process PID is %d.", this.javaPID);
            myLogger.info(msg);
        }
    }
    
    /**
     * Launches the server and scans its stdout line by line until a line contains "TCP PORT:",
     * then returns the first run of digits on that line; for example, "TCP PORT: 4321" gives 4321.
     * The process keeps running and is held in proc for tearDown. If the output ends first or
     * reading fails, 65536 is returned.
     */
    private int attachServer(){
        String quartus_rootdir = System.getenv("QUARTUS_ROOTDIR");
        String edition = QuartusVersionChecker.getQuartusEdition();
        String syscon_dir;
        // For the pro edition at version 21.3 or later, the binary lies under ../syscon relative
        // to the root. Otherwise it is under sopc_builder, for example
        // <root>/sopc_builder/bin/system-console.
        if ((0 <= QuartusVersionChecker.versionCompare(quartusVersion, "21.3")) && edition.equals("pro")) {
            syscon_dir = "../syscon";
        } else {
            syscon_dir = "sopc_builder";
        }
        final String[] commands = {String.format("%s/%s/bin/system-console", quartus_rootdir, syscon_dir),
                "--server"};
        
        BufferedReader stdInput = null;
        try{
            myLogger.info(Arrays.toString(commands));
            proc = new ProcessBuilder(commands).start();
            
            Thread.sleep(10); // force to sleep 10ms
            stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
          
            // Read the output from the command
            String output = null;
            myLogger.info("Here is the standard output of the command:");
            while ((output = stdInput.readLine()) != null) {
                myLogger.info(output);
                int idx = output.indexOf("TCP PORT:");
                if(-1 != idx){
                    final Pattern pattern = Pattern.compile("(\\d+)");
                    final Matcher matcher = pattern.matcher(output);
                    if (matcher.find()){
                        // Returns while the server is still running; the finally block closes only
                        // the reader, not proc.
                        return Integer.valueOf(matcher.group(1));
                    }
                }
            }

        }catch(IOException | InterruptedException ex){
            myLogger.severe(ex.toString());
        } finally{
            if(null != stdInput){
                try{
                    stdInput.close();
                }catch(IOException ex){
                    myLogger.severe(ex.toString());
                }
            }
        }

        return 65536;
    }

    public void connect() throws IOException{
        clientLib.connect();
    }

    /**
     * Closes the connection first. Any exception from close is rethrown as an IOException, and in
     * that case the server process is not destroyed.
     */
    public void tearDown() throws IOException{
        try{
            if (null != clientLib) {
                clientLib.close();
            }
        } catch(Exception e){
            throw new IOException(e.toString());
        }

        if (null != proc){
            proc.destroy();
        }
    }

    public boolean isConnected() {
        if (null != clientLib) {
            return clientLib.isConnected();
        }
        return false;
    }

    // !!!!!!!!!! synchronized is very important !!!!!!!!!!
    synchronized public String runCmd(String cmd) throws IOException{

        // The lock on this object keeps one command outstanding from this class at a time. Each
        // caller sends its command, then blocks in future.get until the result arrives. Any
        // failure is logged with its cause and rethrown as an IOException that names only the
        // command.
        if (null != clientLib && clientLib.isConnected()){
            try{
                Future<String> future = clientLib.sendCommand(cmd);
                String result = future.get();
                myLogger.fine(String.format("CMD: %s%nRESULT: %s%n", cmd, result));
                return result;
            } catch(IOException | InterruptedException | ExecutionException ex){
                myLogger.severe(String.format("CMD: %s%nException: %s%n", cmd, ex.toString()));
                String msg = String.format("[CMD ERROR]: %s", cmd);
                throw new IOException(msg);
            }
        }
        else {
            throw new IOException("[CMD ERROR]: clientLib is null or not connected!");
        }
    }

    

    // ========================================================================

    public void setFpgaNameRegex(String nameRegex) {
        this.fpgaNameRegex = nameRegex;
    }

    public String getFpgaNameRegex() {
        return this.fpgaNameRegex;
    }

    public void setMaxNameRegex(String nameRegex) {
        this.maxNameRegex = nameRegex;
    }

    public String getMaxNameRegex() {
        return this.maxNameRegex;
    }

    public void setJtagCableName(String cableName){
        this.jtagCableName = cableName;
    }

    public String getJtagCableName(){
        return jtagCableName;
    }

    public void setBoardInfoArray(final ArrayList<BoardInfo> bdInfoArray){
        this.boardInfoArray = bdInfoArray;
    }

    public ArrayList<BoardInfo> getBoardInfoArray(){
        return this.boardInfoArray;
    }

    /**
     * Keeps a board when at least one MAX device name matches maxNameRegex and either its FPGA
     * list is empty or one FPGA name matches fpgaNameRegex. Each name is cut at its last '@'
     * before the whole-string match: "X10M@1" becomes "X10M", which matches the default ".*10M.*".
     * boardInfoArray must have been set first.
     */
    public ArrayList<BoardInfo> getMatchedBoardInfoArray(){
        ArrayList<BoardInfo> matchedBoardInfoArray = new ArrayList();
        for (BoardInfo boardInfo : boardInfoArray) {
            // match Max
            boolean maxMatched = false;
            boolean fpgaMatched = false;
            for(DeviceInfo maxInfo : boardInfo.getMaxInfoArray()) { 
                if(maxInfo.getDeviceName().replaceAll("(.*)\\@.*", "$1").matches(maxNameRegex)){
                    maxMatched = true;
                    break;
                }
            }

            // match Fpga
            for(DeviceInfo fpgaInfo : boardInfo.getFpgaInfoArray()) { 
                if(fpgaInfo.getDeviceName().replaceAll("(.*)\\@.*", "$1").matches(fpgaNameRegex)){
                    fpgaMatched = true;
                    break;
                }
            }
            
            // Logged before the empty-list rule below is applied, so a board with no FPGAs logs
            // false yet can still be kept.
            myLogger.info(String.format("System Max matched: %s, Fpga matched: %s",
                    maxMatched?"true":"false", fpgaMatched?"true":"false"));
            
            if(boardInfo.getFpgaInfoArray().isEmpty()){
                fpgaMatched = true;
            }
            
            //add to the matchedBoardInfoArray
            if(maxMatched && fpgaMatched){
                matchedBoardInfoArray.add(boardInfo);
            }
        }
        
        return matchedBoardInfoArray;
    }

    /**
     * Returns the first board whose cable name equals jtagCableName exactly, or null. The index
     * and name list methods below dereference the result directly, so they need a board that
     * matches the set cable name.
     */
    public BoardInfo getMainBoardInfo() {
        for (BoardInfo boardInfo : boardInfoArray) {
            if (this.jtagCableName.equals(boardInfo.getJtagCableName())) {
                return boardInfo;
            }
        }
        return null;
    }
    
    /**
     * get remote cable index 
     * @return remote cable index
     */
    private int getCableIndexFromRemoteHosts() {
        CommandShell cmdShell = new CommandShell(); 
        ArrayList<String> cableList = cmdShell.listCables();
        String usbBlasterName = getJtagCableName().replaceAll("\\((.*)\\)", "$1")
                .replaceAll("on localhost ", "").replaceAll("\\{(.*)\\}", "$1").trim();

        for(String cable : cableList) {
            if(cable.replaceAll("\\[(.*)\\]", "$1").trim().contains(usbBlasterName)) {
                return cableList.indexOf(cable) + 1;
            }
        }
        return 0;
    }

    /**
     * get usb index string
     * @return usb index string
     */
    private String getUsbIndexString(final String jCableName) {
        String usbIndexStr = "";
        if(jCableName.matches(".*\\(.*\\).*")){
            if (jCableName.contains("localhost")) {
                usbIndexStr = String.format("l_%s", jCableName.substring(jCableName.indexOf("(")+1,jCableName.indexOf(")")));
            } else {
                usbIndexStr = String.format("r_%s", jCableName.substring(jCableName.indexOf("(")+1,jCableName.indexOf(")")));
            }
        }
        else {
            usbIndexStr = String.format("invalid cable name %s", jCableName);
            myLogger.severe(usbIndexStr);
        } 
        return usbIndexStr;
    }

    /**
     * get cable index
     * @return cable index
     */
    public int getCableIndex() {
        // Runs jtagconfig from the binary folder and builds one key per numbered cable line, so
        // list position i holds cable i+1. The key is the bracketed text, prefixed "r_" if the
        // line contains " on " and "l_" otherwise. A line without brackets gets "no", which keeps
        // later positions aligned.
        String binDir = System.getenv("QUARTUS_ROOTDIR") + "/" +
                QuartusVersionChecker.getBinaryFolderName() + "/";
        Process process;
        ArrayList<String> usbIdxStrArray = new ArrayList();

        try{
            process = new ProcessBuilder(binDir + "jtagconfig").start();
            Thread.sleep(10); // force to sleep 10ms
            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = "";
            while ((line = br.readLine()) != null) {
                //1) DE10-Standard [USB-0]
                if (line.matches("\\d+\\) .*")) {
                    myLogger.info(line);
                    if (line.matches(".*\\[.*].*")) {
                        if (line.contains(" on ")) {
                            usbIdxStrArray.add(String.format("r_%s", line.substring(line.indexOf("[")+1,line.indexOf("]"))));
                        } else {
                            usbIdxStrArray.add(String.format("l_%s", line.substring(line.indexOf("[")+1,line.indexOf("]"))));
                        }  
                    }
                    else {
                        usbIdxStrArray.add("no");
                    }
                }
            }

            br.close();
            process.destroy();     
        } catch(IOException | InterruptedException ex) {
            myLogger.severe(ex.toString());
        }
        String usbIdxStr = getUsbIndexString(jtagCableName);
        // indexOf gives -1 when the cable is absent or jtagconfig failed, so the index is then 0.
        // Key "l_USB-1" at list position 1 gives 2.
        mainCableIndex = usbIdxStrArray.indexOf(usbIdxStr) + 1;
        myLogger.info(String.format("Selected cable index is %d", mainCableIndex));
        return mainCableIndex;
    }
    
    /**
     * get deviceInfo list of Fpga in boardInfo
     * @return deviceIndexList of Fpga in boardInfo
     */
    public ArrayList<Integer> getFpgaIndexList() {
        // Device indexes of the main board's FPGAs, in list order; getMaxIndexList does the same
        // for its MAX devices.
        ArrayList<Integer> deviceIndexList = new ArrayList();
        for (DeviceInfo deviceInfo : getMainBoardInfo().getFpgaInfoArray()) {
            deviceIndexList.add(deviceInfo.getDeviceIndex());
        }
        return deviceIndexList ;
    }
    
     /**
     * get deviceInfo list of Max in boardInfo
     * @return deviceIndexList of Max in boardInfo
     */
    public ArrayList<Integer> getMaxIndexList() {
        ArrayList<Integer> deviceIndexList = new ArrayList();
        for (DeviceInfo deviceInfo : getMainBoardInfo().getMaxInfoArray()) {
            deviceIndexList.add(deviceInfo.getDeviceIndex());
        }
        return deviceIndexList ;
    }
    
    /**
     * Collects names in device-index order, asking getDeviceInfo for 1, 2, 3 and so on and
     * skipping missing indexes, until it has as many names as there are devices. A two-device
     * board with indexes 1 and 3 gives both names after three lookups.
     */
    public ArrayList<String> getDeviceNameList() {
        ArrayList<String> devNameList = new ArrayList();
        
        int size = getMainBoardInfo().getDeviceInfoArray().size();
        int i = 0;
        while(devNameList.size() < size){
            DeviceInfo devinfo = getMainBoardInfo().getDeviceInfo(i+1);
            if(null != devinfo){
                devNameList.add(devinfo.getDeviceName());
            }
            i++;
        }
        return devNameList;
    }

    public String getQuartusVersion(){
        return this.quartusVersion;
    }
    
    /**
     * Sends refresh_connections through runCmd; a failure is only logged.
     */
    public void refreshConnections(){
        try{
            runCmd("refresh_connections");
        } catch(IOException ex){
            myLogger.severe(ex.toString());
        }
    }

    // PID of java process  
    public int getJavaPIDWindows(int tcpPort){  //套接字占用的进程 
        final String[] commands = {"cmd", String.format("/c netstat -aon| findstr %d",tcpPort)};
        BufferedReader stdInput = null;
        try {
            myLogger.info(Arrays.toString(commands));
            Process process = new ProcessBuilder(commands).start();
            Thread.sleep(10); // force to sleep 10ms
            stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Read the output from the command
            String output = null;
            while ((output = stdInput.readLine()) != null) {
                myLogger.info(output);
                final Pattern patternListening = Pattern.compile(String.format(":%d\\s.*LISTENING", tcpPort));
                final Matcher matcherListening = patternListening.matcher(output);
                if(matcherListening.find()){
                    String[] strArray = output.trim().split("\\s+");
                    final Pattern pattern = Pattern.compile("(\\d+)");
                    final Matcher matcher = pattern.matcher(strArray[strArray.length-1]);
                    if (matcher.find()){
                        process.destroy();
                        return Integer.valueOf(matcher.group(1));
                    }
                }
            }
            process.destroy();
        }catch(IOException | InterruptedException ex){
            myLogger.severe(ex.toString());
        } finally{
            if(null != stdInput){
                try{
                    stdInput.close();
                }catch(IOException ex){
                    myLogger.severe(ex.toString());
                }
            }
        }

        return -1;
    }

    BufferedReader stdInput = null;
    /**
     * The port must end the local address, as in "127.0.0.1:4321 ", so a longer port or a PID
     * holding those digits does not match. The last column reads like "4321/java" and gives 4321.
     * When it shows "-" (no permission to see the owner), scanning continues. Stderr is read only
     * after stdout ends. Returns -1 when nothing is found.
     */
    public int getJavaPIDLinux(int tcpPort){
        // The flags ask for numeric addresses, TCP only and listening sockets, with the owning
        // program in the last column.
        final String[] commands = {"netstat", "-ntpl"};
        BufferedReader stdInput = null;
        BufferedReader errInput = null;
        try {
            myLogger.info(Arrays.toString(commands));
            Process process = new ProcessBuilder(commands).start();
            Thread.sleep(10); // force to sleep 10ms
            stdInput = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            errInput = new BufferedReader(new InputStreamReader(process.getErrorStream(), "UTF-8"));
            // Read the output from the command
            final Pattern pattern = Pattern.compile(String.format(":%d\\s", tcpPort));
            
            String output = null;
            while ((output = stdInput.readLine()) != null) {
                final Matcher matcher = pattern.matcher(output);
                if (matcher.find()){
                    myLogger.info(output);
                    String[] strArray = output.trim().split("\\s+");
                    final Pattern pidPattern = Pattern.compile("(\\d+)");
                    final Matcher pidMatcher = pidPattern.matcher(strArray[strArray.length-1]);
                    if (pidMatcher.find()){
                        process.destroy();
                        return Integer.valueOf(pidMatcher.group(1));
                    }
                }
            }
            
            while ((output = errInput.readLine()) != null) {
                // print error information
                myLogger.severe(output);
            }
            process.destroy();
        }catch(IOException | InterruptedException ex){
            myLogger.severe(ex.toString());
        } finally{
            if(null != stdInput){
                try{
                    stdInput.close();
                }catch(IOException ex){
                    myLogger.severe(ex.toString());
                }
            }
            if(null != errInput){
                try{
                    errInput.close();
                }catch(IOException ex){
                    myLogger.severe(ex.toString());
                }
            }
        }

        return -1;
    }

    /**
     * Chooses the netstat variant by whether the os.name property contains "Windows"; every other
     * system takes the Linux path.
     */
    public int getJavaPID(int tcpPort){
        if (System.getProperty("os.name").contains("Windows")) {
            return getJavaPIDWindows(tcpPort);
        }
        return getJavaPIDLinux(tcpPort);
    }

    /**
     * Force-kills the process whose PID was found at construction: taskkill /f on Windows and kill
     * -9 elsewhere, where the kill command's stderr lines are logged. While javaPID is still -1,
     * it only logs and returns.
     */
    public void killJavaProcess(){
        if (this.javaPID == -1){
            String msg = String.format("javaPID is invalid.");
            myLogger.severe(msg);
            return;
        }

        if (System.getProperty("os.name").contains("Windows")) {
            Runtime rt = Runtime.getRuntime();
            String command = String.format("cmd.exe /c taskkill /f /pid %d", this.javaPID);
            try {
                rt.exec(command);
            }
            catch(IOException ex) {
                System.out.println( "Command run error: " + ex );
            }
        }else { // linux
            try{
                String[] cmds = {"kill", "-9", String.format("%d",this.javaPID)};
                myLogger.info( Arrays.toString(cmds) );
                Process process = new ProcessBuilder(cmds).start();
                Thread.sleep(10); // force to sleep 10ms
                BufferedReader errInput = new BufferedReader(new InputStreamReader(process.getErrorStream(), "UTF-8"));
                String output;
                while ((output = errInput.readLine()) != null) {
                    // print error information
                    myLogger.severe(output);
                }
                process.destroy();
            }
            catch(IOException | InterruptedException ex) {
                myLogger.severe( ex.toString() );
            }
        }

    }

    /**
     * Stays 0 until the constructor stores the port read from the server output.
     */
    private int serverPort = 0;
    private ClientLib clientLib = null;
    /**
     * Highest valid TCP port; the failure value 65536 from attachServer lies just above it.
     */
    private static final int maxPort = 65535;
    private Process proc;
    /**
     * Matched against whole MAX device names after the '@' suffix is cut; setMaxNameRegex replaces
     * it.
     */
    private String maxNameRegex = ".*5M.*|.*10M.*"; //default max name regex
    private String fpgaNameRegex = ".*10A.*|.*1S.*|.*10C.*"; //default fpga name regex
    private String jtagCableName = "";
    /**
     * Null until setBoardInfoArray is called; the matching and lookup methods iterate it directly.
     */
    private ArrayList<BoardInfo> boardInfoArray;
    private final String quartusVersion;
    private int javaPID = -1;
    /**
     * Static, so the last value from getCableIndex is shared by every instance; it is 1 before any
     * lookup.
     */
    public static int mainCableIndex = 1;
}
