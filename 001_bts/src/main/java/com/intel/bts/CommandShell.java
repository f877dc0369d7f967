/*
 * Launches the command-line tools found under the QUARTUS_ROOTDIR environment variable plus the
 * bin folder name from QuartusVersionChecker, and turns their console output into results for the
 * caller. The instance methods listCables, runProgram and getBupPrint store the process they start
 * in the shared proc field, so cancel() stops whichever of them is running on this object. The
 * static helpers read and set the JTAG clock of ClientApp.mainCableIndex, test for a cable and
 * kill the JTAG server, each starting its own process. Most launches sleep a fixed time before
 * reading standard output and destroy the process afterwards.
 */
package com.intel.bts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

/*
 Runs the Quartus command-line tools (quartus_pgm, jtagconfig, nios2 utilities).
 */
public class CommandShell {

    /**
     * Read once per instance; binPath and every command path of the instance methods are built
     * from it.
     */
    private final String quartus_rootdir = System.getenv("QUARTUS_ROOTDIR");
    /**
     * Ends in "/", so a tool name can be appended directly, e.g. binPath + "quartus_pgm".
     */
    private final String binPath = quartus_rootdir + "/" + QuartusVersionChecker.getBinaryFolderName() + "/";

    /**
     * Process most recently started by an instance method; the finally blocks and cancel() destroy
     * it.
     */
    private Process proc;

    /**
     * Runs quartus_pgm -l, waits 2 s, then keeps each numbered output line as a trimmed string.
     * Errors are only logged, so the caller gets whatever was collected, possibly an empty list.
     */
    public ArrayList<String> listCables() {

        ArrayList<String> cables = new ArrayList<>();
        String[] commands = {binPath + "quartus_pgm", "-l"};
        BufferedReader stdInput = null;
        try {
            proc = new ProcessBuilder(commands).start();
            AppMain.myLogger.info(Arrays.toString(commands));
            Thread.sleep(2000);
            stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String output;
            while ((output = stdInput.readLine()) != null) {
                AppMain.myLogger.info(output);
                // A line is kept when it starts with digits and ")", e.g. "  2) Cable [USB-0]"
                // becomes "2) Cable [USB-0]"; header and status lines are dropped.
                if (output.trim().matches("^\\s*\\d+\\).*")) {
                    cables.add(output.trim());
                }
            }
        } catch (IOException | InterruptedException ex) {
            AppMain.myLogger.severe(ex.toString());
        } finally {
            if (null != stdInput) {
                try {
                    stdInput.close();
                } catch (IOException ex) {
                    AppMain.myLogger.severe(ex.toString());
                }
            }
            // The process is destroyed even if reading ended early through an exception.
            if (null != proc) {
                proc.destroy();
            }
        }

        return cables;
    }

    /**
     * Sends jtagconfig --setparam for the main cable's index. The output is not read, and the
     * process is destroyed after 1 s whether or not it has finished; failures are only logged.
     */
    public static void setJtagClock(String freq) {
        String binDir = System.getenv("QUARTUS_ROOTDIR") + "/" + QuartusVersionChecker.getBinaryFolderName() + "/";
        try {
            String[] clockcmd = {binDir + "jtagconfig", "--setparam", Integer.toString(ClientApp.mainCableIndex), "JtagClock", freq};
            Process process = new ProcessBuilder(clockcmd).start();
            Thread.sleep(1000);
            process.destroy();
        } catch (IOException | InterruptedException ex) {
            AppMain.myLogger.severe(ex.toString());
        }
    }

    /*
     This method is to get main cable's jtag clock frequency.
     @return String: the first line printed by jtagconfig --getparam, or null on error.
     */
    public static String getJtagClock() {
        String binDir = System.getenv("QUARTUS_ROOTDIR") + "/" + QuartusVersionChecker.getBinaryFolderName() + "/";
        BufferedReader stdInput;
        String freq = null;
        try {
            String[] clockcmd = {binDir + "jtagconfig", "--getparam", Integer.toString(ClientApp.mainCableIndex), "JtagClock"};
            Process process = new ProcessBuilder(clockcmd).start();
            Thread.sleep(500);
            stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Only the first line is read; readLine returns null if the tool wrote nothing before
            // closing its output.
            freq = stdInput.readLine();
            stdInput.close();
            process.destroy();
        } catch (IOException | InterruptedException ex) {
            AppMain.myLogger.severe(ex.toString());
        }

        return freq;
    }

    /**
     * Set to 1 in getBupPrint once a "clock tick" line is seen, and back to 0 when each call
     * starts. It is static, so all instances share it.
     */
    private static int connectFlag = 0;

    /*
     This method indicate if jtagconfig is available.
     @return int: if jtagconfig is available, return 1; otherwise return 0.
     */
    public static int checkJtagConfig() {
        // Same tool folder as binPath, built again because this method is static.
        String binDir = System.getenv("QUARTUS_ROOTDIR") + "/" + QuartusVersionChecker.getBinaryFolderName() + "/";
        Process process;
        BufferedReader stdInput;
        String jtagConfig = "";
        int availFlag = 0;
        try {
            process = new ProcessBuilder(binDir + "jtagconfig").start();
            Thread.sleep(500);
            stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while ((jtagConfig = stdInput.readLine()) != null) {
                // Unlike listCables, the line is not trimmed and needs a space after ")", so "1)
                // Cable" sets the flag but "  1) Cable" does not. On an exception the flag stays
                // 0.
                if (jtagConfig.matches("\\d+\\) .*")) {
                    availFlag = 1;
                }
            }
            stdInput.close();
            process.destroy();
        } catch (IOException | InterruptedException ex) {
            AppMain.myLogger.severe(ex.toString());
        }
        return availFlag;
    }

    /**
     * Picks the tool from a substring of the path. A path containing ".flash" goes to
     * nios2-flash-programmer at base 0x0, and ".cdf" goes to quartus_pgm as a chain file. Anything
     * else gets a JTAG program operation; for example "a.sof" with device 2 gives "-o P;a.sof@2".
     * ".flash" is tested first, so "x.flash.cdf" takes the flash branch. A missing file or a
     * tool error reaches the caller as an exception.
     */
    public void runProgram(int cableIndex, int deviceIndex, String filePath) throws IOException, InterruptedException {
        File f = new File(filePath);
        if (f.exists() && f.isFile()) {

            if (filePath.contains(".flash")) {
                String[] commands = {binPath + "/nios2-flash-programmer", "-c", Integer.toString(cableIndex), "--base=0x0", filePath.trim()};
                proc = new ProcessBuilder(commands).start();
                AppMain.myLogger.info(Arrays.toString(commands));
            } else if (filePath.contains(".cdf")) {
                String[] commands = {binPath + "quartus_pgm", "-c", Integer.toString(cableIndex), filePath.trim()};
                proc = new ProcessBuilder(commands).start();
                AppMain.myLogger.info(Arrays.toString(commands));
            } else {
                String[] commands = {binPath + "quartus_pgm", "-c", Integer.toString(cableIndex), "-m", "JTAG", "-o",
                    String.format("P;%s@%d", filePath.trim(), deviceIndex)};
                proc = new ProcessBuilder(commands).start();
                AppMain.myLogger.info(Arrays.toString(commands));
            }
            // readLine below blocks until the tool writes a line or exits, so the short sleep is
            // not needed for correctness of the loop.
            Thread.sleep(10);
            BufferedReader stdInput = null;
            String output;
            try {
                try {
                    stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));

                    // Collects every line read so far, so the log holds the tool's output up to
                    // the line that ended the run.
                    StringBuffer strBuffer = new StringBuffer();
                    while ((output = stdInput.readLine()) != null) {
                        strBuffer.append(output).append("\n");
                        if (output.contains("not supported")) {
                            stdInput.close();
                            proc.destroy();
                            AppMain.myLogger.severe(strBuffer.toString());

                            String version = "latest version";
                            FileReader fr = null;
                            BufferedReader br = null;
                            try {
                                try {
                                    // README.TXT is opened relative to the working directory; if
                                    // it is missing, the IOException is logged and the default
                                    // text "latest version" stays.
                                    fr = new FileReader("README.TXT");
                                    br = new BufferedReader(fr);
                                    String s;
                                    while ((s = br.readLine()) != null) {
                                        if (s.contains("Quartus Version ")) {
                                            // The last matching line wins; "Quartus Version X"
                                            // becomes "X" because the greedy ".*" drops everything
                                            // before the marker.
                                            version = s.trim().replaceAll(".*Quartus Version (.*)", "$1");
                                        }
                                    }
                                } finally {
                                    if (br != null) {
                                        br.close();
                                    }
                                    if (fr != null) {
                                        fr.close();
                                    }
                                }
                            } catch (IOException ex) {
                                AppMain.myLogger.severe("Failed to read README.TXT!\n" + ex.toString());
                            }

                            output = String.format("Device is not supported! We recommend that you upgrade Quartus to %s. And make sure "
                                    + "\"QUARTUS_ROOTDIR\" environment variable point to correct directory.", version);
                            // This exception is caught by the outer catch, logged once more and
                            // rethrown to the caller.
                            throw new IOException(output);
                        } else if (output.contains("software expired") || output.contains("unsuccessful")
                                || (output.contains("fail") && !output.contains("failures"))) {

                            stdInput.close();
                            proc.destroy();
                            AppMain.myLogger.severe(strBuffer.toString());

                            throw new IOException(output);
                        }
                    }
                    // Removes the newline appended after the last line before logging.
                    if (strBuffer.length() > 0) {
                        strBuffer.deleteCharAt(strBuffer.length() - 1);
                    }
                    AppMain.myLogger.info(strBuffer.toString());
                } finally {
                    if (stdInput != null) {
                        stdInput.close();
                    }
                    if (proc != null) {
                        proc.destroy();
                    }
                }
            } catch (IOException ex) {
                // Tool errors are logged and reach the caller, which reports the run as failed.
                AppMain.myLogger.severe(ex.toString());
                throw ex;
            }

        } else {
            // Reached when the path does not exist or names a directory.
            throw new IOException("The image file is not exist!\n");
        }

    }

    /**
     * Runs nios2-terminal for at most 20 s and returns on the first recognised line. For an IP
     * line, the whole line is returned. If the output ends first, the result is "Connecting ..."
     * if this call saw a clock tick. Otherwise it is the refresh hint when fewer than 9 lines
     * (blank ones included) arrived, and "Ethernet Cable Disconnected" when 9 or more did.
     */
    public String getBupPrint(int cableIndex, int deviceIndex) throws IOException, InterruptedException {
        // --quit-after=20 bounds how long the terminal runs, which ends the read loop at the
        // latest then.
        String[] commands = {binPath + "nios2-terminal", "-c", Integer.toString(cableIndex), "-d", Integer.toString(deviceIndex), "--quit-after=20"};
        BufferedReader stdInput = null;
        String output = null;
        int count = 0;
        StringBuffer strBuffer = new StringBuffer();
        // Reset so a clock tick seen by an earlier call does not yield "Connecting ..." for this
        // one.
        connectFlag = 0;
        try {
            proc = new ProcessBuilder(commands).start();
            AppMain.myLogger.info(Arrays.toString(commands));
            Thread.sleep(10);

            stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));

            while ((output = stdInput.readLine()) != null) {
                // Every line counts, blank ones included, but only non-blank lines are matched.
                // Checks run in order, so a line holding both "IP address :" and "signature
                // mismatch" returns the IP line.
                count++;
                if (!output.equals("")) {
                    strBuffer.append(output).append("\n");
                    if (output.contains("IP address :")) {

                        return output;
                    } else if (output.contains("signature mismatch") || output.contains("Please enter")) {

                        return "No Mac Address";
                    } else if (output.contains("Ethernet Cable Disconnected") || output.contains("Link could not established")) {

                        return "Ethernet Cable Disconnected";
                    } else if (output.contains("exiting due to user timeout")) {

                        return "Reprogramming the Net Design to get IP Address";
                    } else if (output.contains("clock tick")) {
                        connectFlag = 1;
                    }
                }
            }
            if (connectFlag == 1) {
                return "Connecting ...";
            } else if (count < 9) {
                return "Please click Refresh to get IP address";
            } else {
                return "Ethernet Cable Disconnected";
            }
        } finally {
            // Runs on every return path, including the early returns inside the loop, so the
            // output read so far is always logged and the process destroyed.
            AppMain.myLogger.info(strBuffer.toString());
            if (proc != null) {
                proc.destroy();
            }
            if (stdInput != null) {
                stdInput.close();
            }
        }
    }

    /**
     * On Windows, taskkill /f stops jtagserver.exe and errors go to standard output. Elsewhere,
     * killall jtagd is started and destroyed after 1 s, with errors logged.
     */
    public static void killJtagServer() {
        if (System.getProperty("os.name").contains("Windows")) {
            Runtime rt = Runtime.getRuntime();
            String command = "cmd.exe /c taskkill /f /im jtagserver.exe";
            try {
                rt.exec(command);
            } catch (IOException ex) {
                System.out.println("Command run error: " + ex);
            }
        } else {
            try {
                String[] killcmd = {"killall", "jtagd"};
                Process process = new ProcessBuilder(killcmd).start();
                Thread.sleep(1000);
                process.destroy();
            } catch (IOException | InterruptedException ex) {
                AppMain.myLogger.severe(ex.toString());
            }
        }
    }

    /**
     * Has no effect before any instance method has started a process; otherwise it destroys the
     * last one started, even if it already ended.
     */
    public void cancel() {
        if (null != proc) {
            proc.destroy();
        }
    }

}
