/*
 * Drives a Si5341 clock chip over I2C: it reads back the ten output frequencies from the divider
 * registers, and it plans and writes a new set of ten output frequencies. readSi5341 combines the
 * M ratio, each output's N-ratio selection and its R divider into outList, which getCLK returns.
 * setCLKs calls clockSchedule, which groups outputs onto at most five Fms values (getMultiSynth,
 * getLCM), then derives Fvco and the encoded ratios (findFvco, getParameter) before everything is
 * written through setReg. A register address holds the page in bits 8–15. setReg writes page
 * register 1 only when the cached page field differs, while the read helpers write register 1
 * directly and leave page 0 selected.
 */
package com.intel.bts;

import com.intel.i2c.I2CCont;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

public class Si5341 {

    /**
     * devAddr is passed to every read and write through i2cCont.
     */
    public Si5341(I2CCont i2c, int base, int dev){
        i2cCont = i2c;
        baseAddr = base;
        devAddr = dev;
    }

    //Si5341 internal
    public void readFromNVM(){
        //assert flag to read from emulated nonvolatile memory
        writeReg(228, readReg(228) | 0x01);
        //wait until finish done
        int i;
        // Polls register 254 up to 100 times, 100 ms apart, so the wait lasts at most about ten
        // seconds.
        for(i = 0; i < 100; i++){
            if(readReg(254) == 0x0F) break;
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                Logger.getLogger(Si5341.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // i reaches 100 only when the loop ran out without reading 0x0F. runLater hands the dialog
        // to the JavaFX application thread.
        if(i == 100){
            Platform.runLater(() -> MsgBox.errDialog("ERROR", "Time out reading from NVRAM"));
            return;
        }
    }
    
    /**
     * Decodes a ratio stored as ten bytes: a 44-bit numerator in six bytes (only the low nibble of
     * the sixth counts) and then a 32-bit denominator. Index 0–4 selects an N block and 5 selects
     * the M block in nmxRegList. The page goes through register 1 directly and is put back to 0,
     * so the cached page field is not touched.
     */
    private double getMNx(int index){
        int addr = nmxRegList.get(index), pageAddr;
        pageAddr = (addr >> 8) & 0xFF;  //get page address
        writeReg(1, pageAddr);
        addr &= 0xFF;
        long num = 0, den = 0;
        num = (long)readReg(addr) & 0xFF;
        num += (long) ((readReg(addr + 1) & 0xFF) << 8);
        num += (long) (readReg(addr + 2) & 0xFF) << 16;
        // Casting to long before shifting keeps bytes placed at bit 24 and above from overflowing
        // or sign-extending in int arithmetic.
        num += (long) (readReg(addr + 3) & 0xFF) << 24;
        num += (long) (readReg(addr + 4) & 0xFF) << 32;
        num += (long) (readReg(addr + 5) & 0xF) << 40;
        den = (long) readReg(addr + 6) & 0xFF;
        den += (long) (readReg(addr + 7) & 0xFF) << 8;
        den += (long) (readReg(addr + 8) & 0xFF) << 16;
        den += (long) (readReg(addr + 9) & 0xFF) << 24;
        writeReg(1, 0);
        return (double)num/den;
    }

    /**
     * Returns the effective output divider. When bit 2 of the output's config register is set, the
     * result is a fixed 2. Otherwise it reads the 24-bit R field r and returns (r+1)*2, so r = 4
     * gives 10. This mirrors setCLKs, which writes rx/2-1.
     */
    private int getRx(int index){
        int addr = cfgRegList.get(index), pageAddr;
        pageAddr = (addr >> 8) & 0xFF;  //get page address
        writeReg(1, pageAddr);
        addr &= 0xFF;
        //check if multiSynth bypass
        if((readReg(addr) & 0x04) == 0x04){
            writeReg(1, 0);
            return 2;
        }else{
            addr = rxRegList.get(index);
            pageAddr = (addr >> 8) & 0xFF;  //get page address
            writeReg(1, pageAddr);
            addr &= 0xFF;
            int rxReg;
            rxReg = (readReg(addr) & 0xFF);
            rxReg += (readReg(addr+1) & 0xFF) << 8;
            rxReg += (readReg(addr+2) & 0xFF) << 16;
            writeReg(1, 0);
            return (rxReg + 1)*2;
        }
    }
    
    /**
     * The low three bits of the register three past the output's config register choose which N
     * ratio feeds the output. setCLKs writes the same field from muxList.
     */
    private int getMux(int index){
        int addr = cfgRegList.get(index) + 3, pageAddr;
        pageAddr = (addr >> 8) & 0xFF;  //get page address
        writeReg(1, pageAddr);
        addr &= 0xFF;
        int mux = readReg(addr) & 0x07;
        writeReg(1, 0);
        return mux;
    }

    /**
     * Fvco is the M ratio times the 48 MHz crystal, and each output is Fvco / N / R. nxList caches
     * each N ratio, with 0.0 meaning not yet read, so an N shared by several outputs is read over
     * I2C once.
     */
    public void readSi5341(){
        ArrayList<Double> nxList = new ArrayList<>(Arrays.asList(0.0, 0.0, 0.0, 0.0, 0.0));
        Fvco = getMNx(5)*Xtal;
        double n, outx;
        int mux, rx;
        for(int i = 0; i < 10; i++){
            mux = getMux(i);
            rx = getRx(i);    
            if(nxList.get(mux) == 0.0){
              n = getMNx(mux);
              nxList.set(mux, n);
            }else{
              n = nxList.get(mux);
            }
            // For example, Fvco 13500 with N 13.5 and R 10 gives 100 MHz.
            outx = Fvco/n/rx;
            outList.set(i, outx);
        }
    }
    
    /**
     * Returns the value last set by readSi5341 or by setCLKs planning, not a fresh read from the
     * chip.
     */
    public double getFvco(){
        return Fvco;
    }

    /**
     * Returns the value cached by the last readSi5341. Entries stay 0.0 until it runs, and an
     * index outside 0–9 makes ArrayList throw.
     */
    public double getCLK(int index){
        return outList.get(index);
    }
    
    /**
     * Sets or clears bit 1 of the output's config register by read-modify-write, so the other bits
     * keep their values. An index outside 0–9 returns without any I2C access.
     */
    public void setOutEnable(int index, boolean enable){
        if(index < 0 || index > 9) return;
        int addr = cfgRegList.get(index), pageAddr, oeb;
        pageAddr = (addr >> 8) & 0xFF;  //get page address
        writeReg(1, pageAddr);
        addr &= 0xFF;
        oeb = readReg(addr) & 0xFF;
        if(enable){         //Enable output
            writeReg(addr, oeb | 0x02);
        }else{              //Disable output
            writeReg(addr, oeb & 0xFD);
        }
        writeReg(1, 0);
        return;
    }
    
    /**
     * A bad index also returns false, so callers cannot tell it apart from a disabled output.
     */
    public boolean isOutEnabled(int index){
        if(index < 0 || index > 9) return false;
        int addr = cfgRegList.get(index), pageAddr, oeb;
        pageAddr = (addr >> 8) & 0xFF;  //get page address
        writeReg(1, pageAddr);
        addr &= 0xFF;
        oeb = readReg(addr) & 0xFF;
        writeReg(1, 0);
        return (oeb & 0x02) == 0x02;
    }

    /**
     * Pulses bit 1 of page-0 register 30 high and then low, holding each state for 20 ms. The
     * cached page field is not updated.
     */
    public void reset(){
        try {
            writeReg(1, 0);
            writeReg(30, 0x02);
            Thread.sleep(20);
            writeReg(30, 0x00);
            Thread.sleep(20);
        } catch (InterruptedException ex) {
            myLogger.severe(ex.toString());
        }
    }

    /**
     * Finds the least common multiple of two decimal values. Each value is multiplied by 10 until
     * it lies within 1e-10 of an integer, with the factor capped at 100000. Both are brought to
     * the larger scale, Euclid's algorithm finds their GCD, and a*b/gcd is divided back by the
     * scale.
     */
    public double getLCM(double value1, double value2){
        long r;
        long s;
        long t;
        long m;
        long n;
        long k;
        int i = 1;
        int j = 1;
        double eps = 1e-10;

        while(new BigDecimal(Math.abs(value1 - Math.round(value1))).compareTo(new BigDecimal(eps)) > 0){
            // The cap stops a value with endless decimals after five decimal places; that value is
            // then rounded.
            if(i >= 100000) break;
            value1 *= 10;
            i *= 10;
        }
        while(new BigDecimal(Math.abs(value2 - Math.round(value2))).compareTo(new BigDecimal(eps)) > 0){
            if(j >= 100000) break;
            value2 *= 10;
            j *= 10;
        }
        // Both are brought to the larger scale, so 100 and 12.5 become 1000 and 125.
        r = s = Math.round(value1) * Math.max(i, j) / i;
        m = s;
        t = Math.round(value2) * Math.max(i, j) / j;
        n = t;

        // Swaps so that m ≥ n before the GCD loop; r starts as s so the loop runs unless value1
        // rounds to zero.
        if (m < n) {
            r = m;
            m = n;
            n = r;
        }
        while (r != 0) {
            r = m % n;
            m = n;
            n = r;
        }

        // k is the shared scale that undoes the powers of ten applied above.
        k = (i < j) ? j : i;
        double s1 = s;
        double t1 = t;
        double m1 = m;
        double k1 = k;
        // 2.5 and 1.5 scale by 10 to 25 and 15 with GCD 5, and 25·15/5/10 = 7.5; 100 and 12.5
        // give 1000·125/125/10 = 100.
        return s1*t1/m1/k1;
    }

    /**
     * Greedily groups clocks onto one Fms. in[0] starts the group. While out1 holds only that
     * first clock, a candidate is accepted if the LCM of it and the largest accepted clock, times
     * 20, stays below 13500. After that, multiples fms·j below that limit are searched for one
     * exactly divisible by the candidate, and the first hit becomes the new fms. Rejected clocks
     * go to out2 for the next pass. For example, 100 then 125 gives LCM 500, and 10000 < 13500, so
     * the group holds both and 1000 is returned.
     */
    public double getMultiSynth(ArrayList<Double> in, ArrayList<Double> out1, ArrayList<Double> out2){
        double clk;
        double out;
        double fms;
        fms = in.get(0);
        out1.add(fms);
        for(int i = 1; i < in.size(); i++){
            clk = in.get(i);
            if (out1.size() != 1) {
                boolean flag = false;
                double lcm = fms;
                int j = 1;
                while (lcm * j * 20 < 13500) {
                    if (lcm * j % clk == 0){
                        flag = true;
                        fms = lcm * j;
                        out1.add(clk);
                        break;
                    }
                    j++;
                }
                if (!flag) out2.add(clk);
            } else {
                out = getLCM(Collections.max(out1), clk);
                if (out * 20 < 13500) {
                    out1.add(clk);
                    fms = out;
                } else {
                    out2.add(clk);
                }
            }
        }
        // Doubling keeps every output reachable with an even R divider: 1000/100 gives R 10 and
        // 1000/125 gives R 8.
        return fms*2;
    }

    /**
     * Steps d up from 20 and sets Fvco = fms·d until it reaches 13500. A result above 14256 falls
     * back to 13500. For example, fms 500 stops at d 27 with 13500, fms 700 stops at d 20 with
     * 14000, which is kept, and fms 800 gives 16000, which becomes 13500.
     */
    private void findFvco(double fms){
        int d = 20;
        Fvco = 0;
        while (Fvco < 13500) {
            Fvco = fms * d++;
        }
        d--;
        if (Fvco > 14256) Fvco =  13500;
    }

    //get the best parameter for M/N0/N1/N2/N3/N4
    private Parameter getParameter(int index, double fms){
        // Expresses Fvco/fms as a reduced fraction. The fractional part is scaled by 1e5 and
        // truncated, reduced by its GCD, and the integer part is folded into the numerator. For
        // example, 13500/1000 gives intPart 13 and remainder 500, so 50000000/100000000, which
        // reduces to 1/2 and then to 27/2 with pibyp 0.
        long intPart = 0, numerator = 0, denominator = 0;
        int i = 0, j = 0, k;
        Parameter param = new Parameter();
        param.addr = nmxRegList.get(index);
        intPart = (long) (Fvco / fms);          //Get Integer Part
        if (Fvco - fms * intPart != 0) {        //Get Fraction Part
            numerator = (long) ((Fvco - fms * intPart) * 100000.0);
            denominator = (long) (fms * 100000.0);
            long r = numerator, s = numerator, t = denominator;
            while (r != 0) {                    //Reduction Fraction
                r = t % s;
                t = s;
                s = r;
            }
            numerator /= t;
            denominator /= t;
            //fold integer part into numerator
            numerator += intPart * denominator;

            //fractional ratio
            param.pibyp = 0;
        }
        else{
            numerator = intPart;
            denominator = 1;

            //integer ratio
            param.pibyp = 1;
        }
        // i and j become the bit lengths of numerator and denominator, 5 and 2 for 27/2.
        while (numerator >> i > 0) {
            i++;
        }
        while (denominator >> j > 0) {
            j++;
        }
        //scale numerator and denominator to the register field widths
        if (i > j + 12) {
            // The long-numerator case picks k = 44 - i so the numerator fills exactly the 44-bit
            // field.
            k = 32 + 12 - i;
            intPart = numerator / (1 << (i - 12));
            numerator = (numerator % (1 << (i - 12))) << k;
            denominator = denominator << (k);
        } else {
            // The split keeps intPart·2^32 + low bits·2^k equal to numerator·2^k, so the ratio is
            // preserved. For 27/2, k = 30 gives intPart 6, numerator 3<<30 and denominator 2<<30,
            // which getMNx reads back as 13.5.
            k = 32 - j;
            intPart = numerator / (1 << j);
            numerator = (numerator % (1 << j)) << (k);
            denominator = denominator << k;
        }

        // The low 32 numerator bits go to num0–num3, and the intPart's low 12 bits go to num4 and
        // num5's low nibble, matching the byte layout getMNx reads.
        param.num0 = (int)((numerator >> 0) & 0xff);
        param.num1 = (int)((numerator >> 8) & 0xff);
        param.num2 = (int)((numerator >> 16) & 0xff);
        param.num3 = (int)((numerator >> 24) & 0xff);
        param.num4 = (int)((intPart >> 0) & 0xff);
        param.num5 = (int)((intPart >> 8) & 0x0f);
        param.den0 = (int)((denominator >> 0) & 0xff);
        param.den1 = (int)((denominator >> 8) & 0xff);
        param.den2 = (int)((denominator >> 16) & 0xff);
        param.den3 = (int)((denominator >> 24) & 0xff);

        return param;
    }

    /**
     * Runs up to five getMultiSynth passes. Pass 0 takes all ten clocks, and each later pass runs
     * only if the previous pass rejected some, taking just those. fmsNum ends as the number of
     * passes run. fms_max follows the Fms that serves strictly more outputs than any earlier one,
     * so on a tie the earlier Fms stays. After the check for leftovers, it sets Fvco, M and the N
     * ratios, then maps each output to a group and an R divider.
     */
    private boolean clockSchedule(ArrayList<Double> clkList){
        clkLists = new ArrayList<>(Arrays.asList(new ArrayList<Double>(), //Fms0
                                             new ArrayList<Double>(), //Fms1
                                             new ArrayList<Double>(), //Fms2
                                             new ArrayList<Double>(), //Fms3
                                             new ArrayList<Double>()));//Fms4
        clkRestLists = new ArrayList<>(Arrays.asList(new ArrayList<Double>(), //Fms0
                                                new ArrayList<Double>(), //Fms1
                                                new ArrayList<Double>(), //Fms2
                                                new ArrayList<Double>(), //Fms3
                                                new ArrayList<Double>()));//Fms4
        double fms, fms_max = 0;
        // c is the size of the largest group found so far.
        int c = 1;
        for (int i = 0; i < 5; i++) {
            if (i == 0) {
                //generate first Fms
                fms = getMultiSynth(clkList, clkLists.get(i), clkRestLists.get(i));
                fmsList.set(i, fms);
                fmsNum = i + 1;
                fms_max = fms;
                c = clkLists.get(i).size();
            } else {
                if (!clkRestLists.get(i-1).isEmpty()) {
                    //generate other Fmses
                    fms = getMultiSynth(clkRestLists.get(i-1), clkLists.get(i), clkRestLists.get(i));
                    fmsList.set(i, fms);
                    fmsNum = i + 1;
                    if (clkLists.get(i).size() > c) {
                        c = clkLists.get(i).size();
                        fms_max = fms;
                    }
                }
            }
        }
        // Clocks still unplaced after five passes cannot be served. This returns before Fvco and
        // the dividers are computed, and setCLKs writes nothing.
        if (!clkRestLists.get(4).isEmpty()) {
            Platform.runLater(() -> MsgBox.errDialog("Error", "This Clock plan is impossible in Si5341"));
            return false;
        }
        //derive Fvco from the Fms that drives the most outputs
        findFvco(fms_max/2);
        //calculate parameter M
        parameterM = getParameter(5, 48);
        //calculate parameters for Fms N0/N1/N2/N3/N4
        for (int i = 0; i < 5; i++) {
            // Slot i writes N block i of nmxRegList. Before this, M was taken as Fvco over 48, for
            // example 13500/48 = 281.25.
            if (fmsList.get(i) != 0) parameterList.set(i, getParameter(i, fmsList.get(i)));
        }
        // Outputs with equal frequencies all map to the first group that contains the value. R is
        // Fms/clk truncated to int, for example 1000/125 = 8.
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 5; j++) {
                if (clkLists.get(j).contains(clkList.get(i))) {
                    muxList.set(i, j);
                    rxList.set(i, (int) (fmsList.get(j)/clkList.get(i)));
                    break;
                }
            }
        }

        String logStr = "Frequency Plan";
        for (int i = 0; i < fmsNum; i++) {
            logStr += String.format("\nFms%s = %.5fMHz\tOutput: ", i, fmsList.get(i));
            for (int j = 0; j < clkLists.get(i).size(); j++) {
                logStr += String.format("%.5fMHz ", clkLists.get(i).get(j));
            }
        }
        logStr += String.format("\nOutput Mux: " + muxList + "\tR dividers: " + rxList);
        myLogger.info(logStr);
        return true;
    }
    
    /**
     * Rejects any target above 712.5 MHz and any plan clockSchedule cannot place, in both cases
     * before any register is written. It writes 0xD8 and 0 to 0x0B2C/0x0B2D and waits 300 ms. Next
     * come the output config, mux and R fields, then M, the used Fms ratios with their flags, and
     * the 0x001C trigger, before 0xDB and 2 are written to the same pair.
     */
    public void setCLKs(double clk0, double clk1, double clk2, double clk3, double clk4, 
            double clk5, double clk6, double clk7, double clk8, double clk9){
      
        //define clock output list of 'double' type and convert it to frequency schedule
        ArrayList<Double> clkList = new ArrayList<>(Arrays.asList(clk0, clk1, clk2, clk3, clk4, 
          clk5, clk6, clk7, clk8, clk9));
        
        if (712.5 < (Collections.max(clkList))){  //if output clocks is bigger than 712.5
            Platform.runLater(() -> MsgBox.errDialog("Error", "Output frequency range should be lower than 712.5MHz for differential mode"));
            return;
        }

        if (!clockSchedule(clkList)) return;
        
        // Reloading the page cache from the chip keeps setReg from skipping a page switch when the
        // cache differs from the chip.
        page = readReg(0x01);
        setReg(0x0B2C, 0xD8, 0xFF);

        int n_flag, n_pibyp;
        int rx_reg;
        setReg(0x0B2D, 0x0, 0xFF);
         try {
            Thread.sleep(300);
        } catch (InterruptedException ex) {
            myLogger.severe(ex.toString());
        }
        ArrayList <RegMap> reg_map_array = new ArrayList<>();
        for(int i = 0; i < 10; i++){
            // This is the field getRx decodes: R 10 gives 4, and (4+1)*2 = 10. For R 2, bit 2
            // selects the fixed divide-by-2, and the computed value 0 is still written to the R
            // field.
            rx_reg = rxList.get(i)/2 - 1;
            if(rxList.get(i)==2){           //if rx == 2
                reg_map_array.add(new RegMap(cfgRegList.get(i), 4, 4)); //fixed divide by 2
            }else{                          //else
                reg_map_array.add(new RegMap(cfgRegList.get(i), 0, 4)); //use R divider register
            }
            // Mask 7 makes setReg a read-modify-write that keeps the register's other bits.
            reg_map_array.add(new RegMap(cfgRegList.get(i) + 3, muxList.get(i), 7));
                reg_map_array.add(new RegMap(rxRegList.get(i), rx_reg & 0xff, 0xFF));
                reg_map_array.add(new RegMap(rxRegList.get(i) + 1, (rx_reg >> 8) & 0xff, 0xFF));
                reg_map_array.add(new RegMap(rxRegList.get(i) + 2, (rx_reg >> 16) & 0xff, 0xFF));
        }
        //write output config, mux and R divider registers
        writeRegToRam(reg_map_array);

        //write M parameters
        writeNewSetting(parameterM);

        // Bit i of n_flag marks each Fms used, and bit i of n_pibyp marks an integer ratio. For
        // example, three passes give n_flag 0x07, so 0x0B3A gets ~0x07 & 0x1F = 0x18.
        n_flag = 0;
        n_pibyp = 0;
        //write Fms parameters
        for(int i = 0; i < fmsNum; i++){
            writeNewSetting(parameterList.get(i));
            n_flag = n_flag | (1 << i);
            n_pibyp = n_pibyp | (parameterList.get(i).pibyp << i);
        }

        //write used Fms flags and pibyp
        setReg(0x0A03, n_flag, 0x1F);
        setReg(0x0A04, n_pibyp, 0x1F);
        //enable fms
        setReg(0x0A05, n_flag, 0x1F);
        //reset Fms that are not used
        setReg(0x0B3A, ~(n_flag) & 0x1F, 0x1F);

        //trig pre-set
        setReg(0x001C, 0x01, 0xFF);

        setReg(0x0B2C, 0xDB, 0xFF);
        setReg(0x0B2D, 2, 0xFF);
    }

    /**
     * Writes the ten bytes in the order getMNx reads them. The full mask means no read-back
     * happens.
     */
    private void writeNewSetting(Parameter param){
        setReg(param.addr + 0, param.num0, 0xFF);
        setReg(param.addr + 1, param.num1, 0xFF);
        setReg(param.addr + 2, param.num2, 0xFF);
        setReg(param.addr + 3, param.num3, 0xFF);
        setReg(param.addr + 4, param.num4, 0xFF);
        setReg(param.addr + 5, param.num5, 0xFF);
        setReg(param.addr + 6, param.den0, 0xFF);
        setReg(param.addr + 7, param.den1, 0xFF);
        setReg(param.addr + 8, param.den2, 0xFF);
        setReg(param.addr + 9, param.den3, 0xFF);
    }

    /**
     * Takes lines starting with "0x" and exactly two comma-separated fields, such as
     * "0x0A03,0x07". Integer.decode parses both fields, and all other lines are ignored. Writes
     * happen only after the whole file is read, so an I/O or number error on any line writes
     * nothing and returns false. The page cache is reloaded before writing.
     */
    public boolean parseRegMapFile(File regMapFile){
        FileInputStream fstream = null;
        DataInputStream in = null;
        InputStreamReader insr = null;
        BufferedReader br = null;
        String strLine;
        try {
            //Open the file
            fstream = new FileInputStream(regMapFile.getAbsolutePath());
            in = new DataInputStream(fstream);
            insr = new InputStreamReader(in);
            br = new BufferedReader(insr);
            ArrayList <RegMap> reg_map_array = new ArrayList<>();
            //Read File Line By Line
            while ((strLine = br.readLine()) != null) {
                if(strLine.matches("0x.*")){
                    String regVal[];
                    regVal = strLine.split(",");
                    if(2 == regVal.length){
                        int addr;
                        int data;
                        addr = Integer.decode(regVal[0].trim());
                        data = Integer.decode(regVal[1].trim());
                        RegMap regMap = new RegMap(addr, data, 0xFF);
                        reg_map_array.add(regMap);
                    }
                }
            }
            page = readReg(0x01);
            writeRegToRam(reg_map_array);
            return true;
        } catch (IOException | NumberFormatException ex) {
            myLogger.severe(ex.toString());
        } finally {
            //Close the file
            try{
                if(null != br) br.close();
                if(null != insr) insr.close();
                if(null != in) in.close();
                if(null != fstream) fstream.close();
            }catch(IOException ex){
                myLogger.severe(ex.toString());
            }
        }
        return false;
    }

    /**
     * Entries are applied in list order, and each one switches the page only when its address
     * needs a different page.
     */
    private void writeRegToRam(ArrayList<RegMap> reg_map_array){
        for(RegMap reg_map : reg_map_array){
            setReg(reg_map.getAddr(), reg_map.getData(), reg_map.getMask());
        }
    }
    
    /**
     * Splits the address into page (bits 8–15) and register (bits 0–7), so 0x0A03 is register 0x03
     * on page 0x0A. With a narrower mask, the current value's bits outside the mask are kept and
     * data is ORed in.
     */
    private void setReg(int addr, int data, int mask){
        //change page
        if(page != ((addr >> 8) & 0xFF)){
            page = (addr >> 8) & 0xFF;
            writeReg(0x01, page);
        }
        //check if mask is 0xFF then we don't need read/modify/write operations
        if(mask != 0xFF){
            int val = readReg(addr & 0xff);
            data = (val & ~mask | data) & 0xff;
        }
        //write register
        writeReg(addr & 0xff, data);
    }

    /**
     * This method will dump the register map for an Si5341
     */
    public void dumpRegMap(){
        // Prints each index and value in hex. Indices 256–350 read their low byte on page 1.
        // Registers 241 and 246 are skipped only on page 0, and the cached page field is not
        // updated.
        writeReg(1, 0);
        // Register 1 selects the page here. It is set to 1 after index 0xFF and back to 0 at the
        // end.
        for (int i = 0; i < 351; i++){
            if(0xF1 != i && 0xF6 != i){  //Avoid dumping regs 241 and 246.
            System.out.printf("%3d,%02xh%n", i, readReg(i & 0xFF) & 0xFF);
            }
            if((0xFF == i)){
                writeReg(1, 1);
           }
        }
        writeReg(1, 0);
    }

    /**
     * One pending write for setReg: an address that includes the page, data and a mask.
     */
    private class RegMap {
        private int addr;
        private int data;
        private int mask;
        
        public RegMap(int a, int d, int m){
            addr = a;
            data = d;
            mask = m;
        }
        
        public void setAddr(int a){
            addr = a;
        }
        
        public void setData(int d){
            data = d;
        }
        
        public int getAddr(){
            return addr;
        }
        
        public int getData(){
            return data;
        }
        
        public int getMask(){
            return mask;
        }
    }
    
    /**
     * Register addresses are 8-bit here, so paging is handled by callers through register 1.
     */
    private int readReg(int regAddr){
        return i2cCont.readReg8(devAddr, regAddr);
    }

    private void writeReg(int regAddr, int data){
        i2cCont.writeReg8(devAddr, regAddr, data);
    }

    /**
     * Writes, reads back, and repeats while the values differ. cnt runs from 10 down, allowing 10
     * retries for 11 writes in all, with 40 ms and a log line before each retry.
     */
    private void writeRegWithCheck(int regAddr, int data){
        int cnt = 10;
        do{
            writeReg(regAddr, data);
            if(10 != cnt){
                try{
                    Thread.sleep(40);       //short delay before retrying
                } catch (InterruptedException ex){
                    myLogger.severe(ex.toString());
                }
                myLogger.info(String.format("try to write reg %d to 0x%08x; cnt = %d%n", regAddr, data, cnt));
            }
        }while((readReg(regAddr) != data) && (0 < cnt--));
    }

    //variable definitions==============================================================================================
    private double Fvco = 0;
    /**
     * Crystal frequency in MHz; it scales the M ratio in readSi5341 and is the fms passed for M.
     */
    private final double Xtal = 48.0;
    /**
     * Output frequencies in MHz, filled by readSi5341.
     */
    ArrayList<Double> outList = new ArrayList<>(Arrays.asList(0.0, 0.0, 0.0, 0.0, 0.0, 
                                                0.0, 0.0, 0.0, 0.0, 0.0));
    /**
     * The page last written to register 1 through setReg or reloaded from the chip.
     */
    private int page = 0;
    private I2CCont i2cCont;
    private int baseAddr;
    private static final Logger myLogger = MyLogger.getInstance(false);
    public int devAddr;
    //set num parameter
    private class Parameter {
        /**
         * Base address of the ten-byte ratio block, with the page in bits 8–15.
         */
        int addr;
        /**
         * 1 when the ratio is an integer, 0 when it is fractional; it becomes a bit of register
         * 0x0A04.
         */
        int pibyp;
        int num0;
        int num1;
        int num2;
        int num3;
        int num4;
        int num5;
        int den0;
        int den1;
        int den2;
        int den3;
    };
    Parameter parameterM;
    Parameter parameterN0;
    Parameter parameterN1;
    Parameter parameterN2;
    Parameter parameterN3;
    Parameter parameterN4;
    /**
     * Starts with five null entries; clockSchedule fills each slot whose Fms is non-zero.
     */
    ArrayList<Parameter> parameterList = new ArrayList<>(Arrays.asList(parameterN0,
                                                            parameterN1,
                                                            parameterN2,
                                                            parameterN3,
                                                            parameterN4));
    /**
     * Per output, the index of the Fms group it uses.
     */
    ArrayList<Integer> muxList = new ArrayList<>(Arrays.asList(0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
    /**
     * Per output, the R divider, Fms/clk.
     */
    ArrayList<Integer> rxList = new ArrayList<>(Arrays.asList(0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
    /**
     * Fms per pass, already doubled by getMultiSynth.
     */
    ArrayList<Double> fmsList = new ArrayList<>(Arrays.asList(0.0, 0.0, 0.0, 0.0, 0.0));
    /**
     * Starting addresses of the N0–N4 ratio blocks, then the M block at index 5.
     */
    ArrayList<Integer> nmxRegList = new ArrayList<>(Arrays.asList(0x302, 0x30D, 0x318, 0x323, 0x32E, 0x235));
    /**
     * Per output, the first of the three R-field bytes.
     */
    ArrayList<Integer> rxRegList = new ArrayList<>(Arrays.asList(0x24A, 0x24D, 0x250, 0x253, 0x256, 0x259, 
                                                                    0x25C, 0x25F, 0x262, 0x268));
    /**
     * Per output, the config register; the register three past it holds the mux bits.
     */
    ArrayList<Integer> cfgRegList = new ArrayList<>(Arrays.asList(0x108, 0x10D, 0x112, 0x117, 0x11C, 0x121, 
                                                                    0x126, 0x12B, 0x130, 0x13A));
    /**
     * The clocks accepted by each Fms pass; clkRestLists holds what each pass rejected.
     */
    private ArrayList<ArrayList<Double>> clkLists;
    private ArrayList<ArrayList<Double>> clkRestLists;
    private int fmsNum = 0;
}
