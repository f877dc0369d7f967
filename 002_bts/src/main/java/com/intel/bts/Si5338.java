/*
 * Drives a clock generator over I2C through the shared controller, using devAddr for every
 * register access. readSi5338 rebuilds Fvco and four output frequencies from fractional divider
 * registers. setCLKs goes the other way: it picks Fvco from the highest request, turns each ratio
 * into integer, numerator and denominator fields, writes them with read-back checks, then runs a
 * restart-and-lock sequence. parseRegMapFile instead loads a text register map and writes it
 * through the masks in regMask, and dumpRegMap prints registers in that same text form. Fvco and
 * the reg48 to reg51 fields are shared state that the setCLKs steps fill and consume in a fixed
 * order.
 */
package com.intel.bts;

import com.intel.i2c.I2CCont;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Si5338 {
	public Si5338(I2CCont _i2cCont, int _baseAddr, int _devAddr) {
		i2cCont = _i2cCont;
		baseAddr = _baseAddr;
		devAddr = _devAddr;
	}

	/**
	 * Reads the ten-byte divider block starting at baseAddr and returns its ratio as (512 + integ
	 * + num/den) / 128, the inverse of getParameter. The integer part takes 18 bits (two bytes
	 * plus the low 2 bits of the third), the numerator 30 bits (the top 6 bits of the third byte
	 * plus three bytes) and the denominator 30 bits. For example integ 12288 with num 0 and den 1
	 * gives (512 + 12288) / 128 = 100.
	 */
	private double getMSx(int baseAddr) {
		int integ_read = readReg(baseAddr)&0xFF;
		integ_read = integ_read + ((readReg(baseAddr+1)&0xFF)<<8);
		integ_read = integ_read + ((readReg(baseAddr+2)&0x3)<<16);
		int num_read = (readReg(baseAddr+2)&0xFC)>>2;
		num_read = num_read + ((readReg(baseAddr+3)&0xFF)<<6);
		num_read = num_read + ((readReg(baseAddr+4)&0xFF)<<14);
		num_read = num_read + ((readReg(baseAddr+5)&0xFF)<<22);
		int den_read = readReg(baseAddr + 6)&0xFF;
		den_read = den_read + ((readReg(baseAddr + 7)&0xFF)<<8);
		den_read = den_read + ((readReg(baseAddr + 8)&0xFF)<<16);
		den_read = den_read + ((readReg(baseAddr + 9)&0x3F)<<24);
		// A zero numerator with a denominator of 0 or 1 skips the division, so a block holding 0/0
		// yields the integer ratio rather than NaN.
		if((num_read == 0) && (den_read <= 1)) {
		    return (512.0+integ_read)/128.0;
		} else {
		    return (512.0+integ_read+(double)num_read/den_read)/128.0;
		}
	}
	/**
	 * Caches what the device holds; getFvco and getCLK return these values, and setCLKs does not
	 * update them. 25 MHz times the block at 97 gives Fvco, and each output is Fvco divided by its
	 * block at 53, 64, 75 or 86, the same start addresses setCLKs writes.
	 */
	public void readSi5338() {
		int XTAL = 25;
		Fvco = XTAL * getMSx(97);
	    CLK0 = Fvco / getMSx(53);
	    CLK1 = Fvco / getMSx(64);
	    CLK2 = Fvco / getMSx(75);
	    CLK3 = Fvco / getMSx(86);
	}
	public double getFvco() {
		return Fvco;
	}
	/**
	 * Any index outside 0 to 3 yields 0.0 rather than an exception.
	 */
	public double getCLK(int index) {
		switch(index) {
		case 0:
			return CLK0;
		case 1:
			return CLK1;
		case 2:
			return CLK2;
		case 3:
			return CLK3;
		default:
			return 0.0;
		}
	}
	/**
	 * Bit index of register 230 is cleared when selected and set otherwise, leaving the other bits
	 * as read; out-of-range indexes do nothing.
	 */
	public void setCLKEnable(int index, boolean selected) {
		if (index < 0 || index > 3) return;
		int oeb = readReg(230)&0xFF;
		if (selected) {
			writeReg(230, oeb & ((~(1<<index)) & 0xFF));
		} else {
			writeReg(230, oeb | (1<<index));
		}
	}
	/**
	 * Selecting clears the low four bits and bit 4 together while keeping bits 5 to 7; deselecting
	 * only sets the low four bits.
	 */
	public void setAllCLKEnable(boolean selected) {
		int oeb = readReg(230)&0xFF;
		if (selected) {
			writeReg(230, oeb & 0xE0);
		} else {
			writeReg(230, oeb | 0x0F);
		}
	}
	/**
	 * Returns true only when both bit 4 and the output's own bit of register 230 are clear, so a
	 * cleared output bit still reads false while bit 4 is set.
	 */
	public boolean isCLKEnabled(int index) {
		if (index < 0 || index > 3) return false;
		int oeb = readReg(230)&0xFF;
		return (0 == (oeb & 0x10)) && (0 == (oeb & (1<<index)));
	}
	/**
	 * Each output has a mode register and a base in the range above 255; register 255 holds 1
	 * while that block is written and is set back to 0 before the mode register is written.
	 * Selecting writes five bytes at base +5, +6, +7, +9 and +10, with separate values for output
	 * 2, then 0x1C to the mode register; deselecting clears base +2 and writes 0x10.
	 */
	public void setCLKSSC(int index, boolean selected) {
		int[] msSsmodeRegs = {52, 63, 74, 85};
		int[] msSspBaseRegs = {287, 303, 319, 335};
		if (index < 0 || index > 3) return;
		if (selected) {
			writeReg(255, 1);
			if (2 == index) {
				writeReg(msSspBaseRegs[index] + 5, 0xF0);
				writeReg(msSspBaseRegs[index] + 6, 0x41);
				writeReg(msSspBaseRegs[index] + 7, 0x82);
				writeReg(msSspBaseRegs[index] + 9, 0x36);
				writeReg(msSspBaseRegs[index] + 10, 0x55);
			} else {
				writeReg(msSspBaseRegs[index] + 5, 0x90);
				writeReg(msSspBaseRegs[index] + 6, 0x31);
				writeReg(msSspBaseRegs[index] + 7, 0x80);
				writeReg(msSspBaseRegs[index] + 9, 0x6B);
				writeReg(msSspBaseRegs[index] + 10, 0x2F);
			}
			writeReg(255, 0);
			writeReg(msSsmodeRegs[index], 0x1C);
		} else {
			writeReg(255, 1);
			writeReg(msSspBaseRegs[index] + 2, 0);
			writeReg(255, 0);
			writeReg(msSsmodeRegs[index], 0x10);
		}
	}
	/**
	 * Writes 0x2 then 0x1 to register 246 with 20 ms pauses; an interrupt during the first pause
	 * logs and skips the second write.
	 */
	public void reset() {
		try {
			writeReg(246,0x2);
			Thread.sleep(20);
			writeReg(246,0x1);
			Thread.sleep(20);
		} catch (InterruptedException ex) {
			AppMain.myLogger.severe(ex.toString());
		}
	}
	/**
	 * Takes four frequencies in MHz; the largest decides Fvco, and every output divides from that
	 * one value. Step order matters: findFvco sets Fvco before getParameter reads it, and
	 * getFvcoSetting resets reg51 to 0x07 before the per-output bits are ORed in and applyNewClk
	 * writes the final value.
	 */
	public void setCLKs(double clk0, double clk1, double clk2, double clk3) {
		double maxFreq;
		Parameter param;
		// Arrays.asList gives a fixed-size list of the four values, used only to find the maximum
		// and to iterate.
		@SuppressWarnings("unchecked")
		List<Double> clkList = Arrays.asList(clk0, clk1, clk2, clk3);
	    maxFreq = Collections.max(clkList);
	    if (350 < maxFreq) {
	    	// Range checks run only when some request exceeds 350 MHz. In that case any other
	    	// value above 350 that differs from the maximum is refused, so 400 and 600 together
	    	// fail while 600 on all outputs passes.
	    	for (Double clk: clkList)
	    		if ((350 < clk) && (clk != maxFreq)) {
	    			MsgBox.warnDialog("Warning", "Only 1 frequency can be set above 350MHz\nPlease set same frequency for all\n or set lower than 350Mhz");
	    			return;
	    		} else if (!checkFreqRange(clk)) {
	    			return;
	    		}
	    }
	    pauseLOL();
	    refClkSelect();

	    findFvco(maxFreq);
	    // The feedback ratio is Fvco over 25 MHz, so a 2500 MHz Fvco gives integ 12288, num 0 and
	    // den 1.
	    param = getParameter(25); //for Fvco
	    getFvcoSetting();
	    writeFvcoSetting(param);
	    // outputs at or above 366.67 MHz get their bit set in reg51
	    param = getParameter(clk0);
	    writeNewSetting(param, clk0, 53);
	    if (clk0 >= 366.6666) reg51 |= (1<<4);
	    param = getParameter(clk1);
	    writeNewSetting(param, clk1, 64);
	    if (clk1 >= 366.6666) reg51 |= (1<<5);
	    param = getParameter(clk2);
	    writeNewSetting(param, clk2, 75);
	    if (clk2 >= 366.6666) reg51 |= (1<<6);
	    param = getParameter(clk3);
	    writeNewSetting(param, clk3, 86);
	    if (clk3 >= 366.6666) reg51 |= (1<<7);
	    applyNewClk();
	}
	/**
	 * Shows an error dialog and returns false for the two excluded bands and for anything above
	 * 710 MHz. Values up to 350 pass, as do the bands 367 to 473.33 and 550 to 710.
	 */
	private boolean checkFreqRange(double clk) {
		if ((350 < clk) && (clk < 367)) {
			MsgBox.errDialog("Error", "Frequency 350 - 367MHz is not allowed!");
			return false;
		} else if ((473.33 < clk) && (clk < 550)) {
			MsgBox.errDialog("Error", "Frequency 473.33 - 550MHz is not allowed!");
			return false;
		} else if (clk > 710) {
			MsgBox.errDialog("Error", "Frequency has to be less than 710MHz!");
			return false;
		} else {
			return true;
		}
	}
	/**
	 * Sets bit 7 of register 241 while keeping the other bits.
	 */
	private void pauseLOL() {
	    int regVal;
		regVal = readReg(241) &0xFF;
		regVal |= 0x80;
		writeReg(241, regVal);
	}
	/**
	 * Writes registers 28 and 29 only when their current values differ from the required ones.
	 */
	private void refClkSelect() {
	    int regVal;
	    regVal = readReg(28)&0xFF;
		if (0x96 != regVal) writeReg(28, 0x96);
	    regVal = readReg(29)&0xFF;
		if (0x90 != regVal) writeReg(29, 0x90);
	}
	/**
	 * Steps d upward from 4, skipping 5 and 7, until Fvco lands in the window. It then walks on
	 * past 2500 and keeps the nearer of the last two multiples. For 100 MHz the first hit is 22 x
	 * 100 = 2200 and the walk ends at 2600 with pre_d 25. Since 2500 - 2500 = 0 < 100, Fvco
	 * becomes 2500.
	 */
	private void findFvco(double maxInputFreq) {
		// pick a multiple of maxInputFreq (skipping 5 and 7) between 2200 and 2840 MHz,
		// then move it as close to 2500 MHz as possible
		Fvco = 0;
		int d = 4;
		while ((Fvco < 2200) || (Fvco > 2840)) {
			if (d == 5 || d == 7) {
				d++;
			}
			Fvco = maxInputFreq * d++;
		}
		// The post-increment leaves d one past the multiplier that produced Fvco, so it is stepped
		// back.
		d = d - 1;
		if (Fvco < 2500) {
			int pre_d = d;
			while (Fvco <= 2500) {
				if (d == 5 || d == 7) {
					d++;
				}
				pre_d = d-1;
				Fvco = maxInputFreq * d++;
			}
			// When pre_d is 5 or 7, the lower candidate is taken one step further back, at d - 3
			// instead of d - 2.
			if ((pre_d != 5) && (pre_d != 7)) {
				if (2500 - maxInputFreq * (d-2) < Fvco - 2500) {
					Fvco = maxInputFreq * (d-2);
				}
			} else {
				if (2500 - maxInputFreq * (d-3) < Fvco - 2500) {
					Fvco = maxInputFreq * (d-3);
				}
			}
		}
	}
	/**
	 * Splits Fvco / inputFreq into an integer a and a fraction b/c. The fraction is rounded to
	 * four decimals with c = 10000, or b = 0 and c = 1 when the division is exact. Both are then
	 * encoded in the form getMSx decodes. For 2500 / 150 = 16.6667: a = 16 and b = 6667, so integ
	 * = 166667 x 128 / 10000 - 512 = 1621, num = 853376 mod 10000 = 3376 and den = 10000.
	 */
	private Parameter getParameter(double inputFreq) {
	    int a;
	    int b;
	    double c;
	    Parameter param;
		double tmp;

		a = (int)(Fvco/inputFreq);
		tmp = (Fvco/inputFreq) - (int)(Fvco/inputFreq);
		// Adding 0.00005 before truncating to four digits rounds the fraction to the nearest
		// 1/10000.
		tmp += 0.00005;
		if (Fvco - inputFreq*a != 0) {
			b = (int)(tmp * 10000);
			c = 10000;
		} else {
			b = 0;
			c = 1;
		}
		// A ratio of 5 or 7 is rewritten as 4 or 6 plus c/c, which leaves a*c + b and therefore
		// integ unchanged. For example 2500 / 500 becomes a = 4, b = 1, c = 1 and integ 128.
		if (5 == a) {
			a = 4;
			b += c;
		} else if (7 == a) {
			a = 6;
			b += c;
		}
	    param = new Parameter();
		param.integ = (int)((a*c+b)*128.0/c -512.0);
		param.num = (int)((b*128) % c);
		// A zero numerator always gets a denominator of 1, matching the case getMSx treats as
		// integer only.
		if (0 == param.num) {
			param.den = 1;
		} else {
			param.den = (int)c;
		}
		return param;
	}
	/**
	 * Derives the values for registers 48 to 51 from Fvco alone and stores them in fields for
	 * writeFvcoSetting and applyNewClk. For Fvco 2500: Q is 3 and K_phi = 925 x 2500 / 39975 =
	 * 57.85, so reg48 is 57. AVAR is 0, so reg49 is 0. SlewCal truncates 3.995 to 3, so reg50 is
	 * 0xC3, and reg51 starts at 0x07.
	 */
	private void getFvcoSetting() {
		int K = 0;
		int Q = 0;
		int RSel = 0;
		int BWSel = 0;
		int SlewCal = 0;
		int AVAR = 0;

		K = 925;
		if (Fvco < 2425) {
			Q = 4;
		} else {
			Q = 3;
		}
		double K_phi = K * Fvco/(533 * Q * 25.0);
		K_phi = K_phi * (2500.0/Fvco) * (2500.0/Fvco) * (2500.0/Fvco);
		reg48 = (int)K_phi;
	    RSel = 0;
		BWSel = 0;
		if (Fvco < 2425) {
			AVAR = 1;
		} else {
			AVAR = 0;
		}
		reg49 = (AVAR << 4) + (RSel << 2) + BWSel;
		SlewCal = (int)(-6.67 * Fvco/1000 + 20.67);
		reg50 = 0xC0 | SlewCal;
		reg51 = 0x07;
	}
	/**
	 * Spreads the feedback parameters over registers 97 to 106 in the layout getMSx reads. The top
	 * bits of 106, 48 and 50 are merged from the device so only the low fields change, and the
	 * merged values overwrite the reg48 and reg50 fields. Register 51 gets its base value here;
	 * applyNewClk writes it again once setCLKs has added the output bits.
	 */
	private void writeFvcoSetting(Parameter param) {
		int reg97 = param.integ & 0xFF;
		int reg98 = (param.integ & 0xFF00)>>8;
		int reg99 = ((param.integ & 0x30000)>>16) |
				    ((param.num & 0x3F)<<2);
		int reg100 = (param.num & 0x3FC0)>>6;
		int reg101 = (param.num & 0x3FC000)>>14;
		int reg102 = (param.num & 0x3FC00000)>>22;
		int reg103 = param.den & 0xFF;
		int reg104 = (param.den & 0xFF00)>>8;
		int reg105 = (param.den & 0xFF0000)>>16;
		int reg106 = (param.den & 0x3F000000)>>24;
		reg106 = (readReg(106) & 0xC0)|
				 (reg106 &0x3F);
		reg48 = (readReg(48) & 0x80)|
				(reg48 &0x7F);
		writeRegWithCheck(48, reg48);
		reg50 = (readReg(50) & 0xC0)|
				(reg50 &0x3F);
		writeRegWithCheck(50, reg50);
		writeRegWithCheck(51, reg51);
		writeRegWithCheck(97, reg97);
		writeRegWithCheck(98, reg98);
		writeRegWithCheck(99, reg99);
		writeRegWithCheck(100, reg100);
		writeRegWithCheck(101, reg101);
		writeRegWithCheck(102, reg102);
		writeRegWithCheck(103, reg103);
		writeRegWithCheck(104, reg104);
		writeRegWithCheck(105, reg105);
		writeRegWithCheck(106, reg106);
	}
	/**
	 * Writes one output divider block of ten registers from start_address in the same layout,
	 * keeping the top two bits of the last register as read.
	 */
	private void writeNewSetting(Parameter param, double input_freq, int start_address) {
		int a = param.integ & 0xFF;
		int b = (param.integ & 0xFF00)>>8;
		int c = ((param.integ & 0x30000)>>16) |
				((param.num & 0x3F)<<2);
		int d = (param.num & 0x3FC0)>>6;
		int e = (param.num & 0x3FC000)>>14;
		int f = (param.num & 0x3FC00000)>>22;
		int g = param.den & 0xFF;
		int h = (param.den & 0xFF00)>>8;
		int i = (param.den & 0xFF0000)>>16;
		int j = (param.den & 0x3F000000)>>24;
		j = (readReg(start_address + 9) & 0xC0)|
				 (j &0x3F);
		writeRegWithCheck(start_address + 0, a);
		writeRegWithCheck(start_address + 1, b);
		writeRegWithCheck(start_address + 2, c);
		writeRegWithCheck(start_address + 3, d);
		writeRegWithCheck(start_address + 4, e);
		writeRegWithCheck(start_address + 5, f);
		writeRegWithCheck(start_address + 6, g);
		writeRegWithCheck(start_address + 7, h);
		writeRegWithCheck(start_address + 8, i);
		writeRegWithCheck(start_address + 9, j);
	}
	/**
	 * Writes the final reg51, waits on register 218, then runs the restart sequence, retrying it
	 * once before giving up with a warning. After lock it copies registers 235 and 236 into 45 and
	 * 46 and puts the low two bits of 237 under 0x14 in 47. It then sets bit 7 of 49 and clears
	 * bit 4 of 230, which isCLKEnabled requires. The outer loop repeats only when an interrupt
	 * arrives while re is non-zero.
	 */
	private void applyNewClk() {
	    int re = 1;
	    while (0 != re) {
	    	try {
				writeRegWithCheck(51, reg51);
				re = readReg(218)&0x1C;
				// The wait polls every 30 ms, testing mask 0x0C rather than the 0x1C used for the
				// first read.
				while (0 != re) {
					Thread.sleep(30);
					re = readReg(218)&0x0C;
				}
				// Bit 7 is cleared from the cached reg49, not from a fresh read, before the 0x2
				// write to 246 and the 0x65 write to 241, with pauses of 60 and 50 ms.
				writeReg(49, reg49 & 0x7F);
				writeReg(246, 0x2);
				Thread.sleep(60);
				writeReg(241, 0x65);
				Thread.sleep(50);
				re = readReg(218)&0x1C;
				if (0 != re) {
			    	Thread.sleep(20);
					writeReg(49, reg49 & 0x7F);
					writeReg(246, 0x2);
					Thread.sleep(60);
					writeReg(241, 0x65);
					re = readReg(218)&0x1C;
					if (0 != re) {
						MsgBox.warnDialog("Warning", "PLL did not lock");
						return;
					}
				}
				writeReg(45, readReg(235)&0xFF);
				writeReg(46, readReg(236)&0xFF);
				re = 0x14 | (readReg(237)&3);
				writeReg(47, re);
				writeReg(49, (readReg(49)&0xFF) | 0x80);
				writeReg(230, readReg(230)&0xEF);
				re = readReg(218)&0x10;
				if (0 != re) {
					MsgBox.warnDialog("Warning", "PLL did not lock");
					return;
				}
			} catch (InterruptedException e) {
				AppMain.myLogger.severe(e.toString());
			}
	    }
	}
	/**
	 * Reads lines of the form offset,value. The offset goes through Integer.decode, and the value
	 * is read as hex with an optional trailing h, so "28,96h" sets register 28 to 0x96, the form
	 * dumpRegMap prints. Lines starting with optional spaces and # are skipped, as are lines that
	 * do not split into exactly two fields. A missing file, read error or bad number is logged and
	 * returns false; otherwise the result of writeRegToRam is returned.
	 */
	public boolean parseRegMapFile(File regMapFile) {
		int regOffset;
		int val;
		FileInputStream fstream = null;
		DataInputStream in = null;
		InputStreamReader insr = null;
		BufferedReader br = null;

		try {
			fstream = new FileInputStream(regMapFile.getAbsolutePath());
			in = new DataInputStream(fstream);
			insr = new InputStreamReader(in);
			br = new BufferedReader(insr);
			ArrayList<RegMap> regMapArray = new ArrayList<RegMap>();
			String strLine;

			while ((strLine = br.readLine()) != null) {
				// dump comment lines
				if (!strLine.matches("^ *#.*")) {
					String[] regVal = strLine.split(",");
					if (2 == regVal.length) {
						regOffset = Integer.decode(regVal[0].trim());
						// The h is stripped only after at least two hex digits, so a one-digit
						// value with h fails to decode and the whole load returns false.
						val = Integer.decode("0x" +regVal[1].trim().replaceFirst("([0-9a-fA-F]{2,}?)h", "$1"));

						RegMap aRegMap = new RegMap();
						aRegMap.setOffset(regOffset);
						aRegMap.setVal(val);
						regMapArray.add(aRegMap);
					}
				}
			}
			return writeRegToRam(regMapArray);
		} catch (FileNotFoundException ex) {
			AppMain.myLogger.severe(ex.toString());
		} catch (IOException ex) {
			AppMain.myLogger.severe(ex.toString());
		} catch (NumberFormatException ex) {
			AppMain.myLogger.severe(ex.toString());
		} finally {
			// Closes from the outermost wrapper inward; each null check covers a constructor that
			// failed before the later wrappers existed.
			try {
				if (null != br) br.close();
				if (null != insr) insr.close();
				if (null != in) in.close();
				if (null != fstream) fstream.close();
			} catch (IOException ex) {
				AppMain.myLogger.severe(ex.toString());
			}
		}
		return false;
	}
	/**
	 * Writes 0x10 to 230, 0xE5 to 241 and 0 to 255, then applies every entry through setReg. It
	 * waits for bit 2 of register 218, and after the restart for bits 0, 2 and 4, returning false
	 * after 101 re-reads of either. It then copies 235 to 237 into 45 to 47 as applyNewClk does,
	 * except that 47 keeps its own top six bits. Finally it pulses register 226 and sets 230 last.
	 */
	private boolean writeRegToRam(ArrayList<RegMap> regMapArray) {
		int reg;
		int counter;

		try {
			writeReg(230, 0x10);
			writeReg(241, 0xE5);
			writeReg(255, 0);
			for (RegMap item: regMapArray) {
				setReg(item.getOffset(), item.getVal());
			}
			writeReg(255, 0);
			reg = readReg(218)&0x04;
			counter = 0;
			while (0 != reg) {
				if (100 < counter++) {
					return false;
				}
				reg = readReg(218)&0x04;
			}
			writeReg(49, readReg(49)&0x7F);
			writeReg(246, 0x2);
			Thread.sleep(60);
			writeReg(241, 0x65);
			Thread.sleep(50);
			reg = readReg(218)&0x15;
			counter = 0;
			while (0 != reg) {
				if (100 < counter++) {
					return false;
				}
				reg = readReg(218)&0x15;
			}
			writeReg(45, readReg(235));
			writeReg(46, readReg(236));
			reg = (readReg(47) & 0xFC) | (readReg(237) & 0x03);
			writeReg(47, reg);
			writeReg(49, readReg(49)| 0x80);
			writeReg(226, 0x04);
			Thread.sleep(50);
			writeReg(226, 0x00);
			Thread.sleep(10);
			writeReg(230, 0x0);
			// setReg skips register 230, so the map's value for it is applied only here, after 230
			// has been cleared; a map without that entry leaves 230 at 0.
			for (RegMap item: regMapArray) {
				if (230 == item.getOffset()) writeReg(230, item.getVal() & regMask[230]);
			}
		} catch (InterruptedException ex) {
			AppMain.myLogger.severe(ex.toString());
			return false;
		}

		return true;
	}
	/**
	 * Applies one map entry according to regMask. Offsets outside 1 to 350 and registers 230, 241
	 * and 246 are skipped, and an entry for 255 always writes 1 whatever its value. A mask of 0
	 * skips, 255 writes the whole byte, and other masks replace only the masked bits of the
	 * current value. For mask 31 with current 0xE5 and new 0x0A the result is 0xE0 | 0x0A = 0xEA.
	 */
	private void setReg(int offset, int val) {
		int curr_val;
		int clear_curr_val;
		int clear_new_val;
		int combined;
		
		if ((0 >= offset) || (350 < offset)) return;
		if (((241 == offset) ||
			 (246 == offset) ||
		     (230 == offset))) return;
		if (255 == offset) {
			writeReg(255, 1);
			return;
		}
		if (0 == regMask[offset]) return;
		if (255 == regMask[offset]) {
			writeReg(offset, val);
			return;
		}
		curr_val = readReg(offset);
		clear_curr_val = curr_val & ~regMask[offset];
		clear_new_val = val & regMask[offset];
		combined = (clear_curr_val | clear_new_val);
		writeReg(offset, combined);
	}
	/**
	 * Prints every register from 0 to 350 except 241 and 246 in the offset,valueh form that
	 * parseRegMapFile reads. Register 255 is set to 1 right after it is printed, and set back to 0
	 * at the end.
	 */
	public void dumpRegMap() {
		writeReg(255, 0);
		for (int i = 0; i < 351; i++) {
			if ((241 != i) &&
				(246 != i)) {
				System.out.printf("%3d,%02xh%n", i, readReg(i)&0xFF);
			}
			if (255 == i) {
				writeReg(255, 1);
			}
		}
		writeReg(255, 0);
	}
	
	public int getReg230() {
		return readReg(230)&0xFF;
	}

	/**
	 * Holds one divider in the integer, numerator and denominator form that getParameter produces
	 * and the write methods split into bytes.
	 */
	private class Parameter {
		int integ, num, den;
	}

	/**
	 * One offset and value pair from a parsed register map file.
	 */
	private class RegMap {
		private int offset;
		private int val;
		
		public void setOffset(int o) {
			offset = o;
		}
		public void setVal(int v) {
			val = v;
		}
		public int getOffset() {
			return offset;
		}
		public int getVal() {
			return val;
		}
	}
	/**
	 * All register access goes through the controller with this device's devAddr.
	 */
	private int readReg(int regAddr) {
		return i2cCont.readReg8(devAddr, regAddr);
	}
	private void writeReg(int regAddr, int data) {
		i2cCont.writeReg8(devAddr, regAddr, data);
	}
	/**
	 * Writes, then reads back and repeats until the value matches or 10 retries are used, 11
	 * writes at most. Each retry pauses 40 ms and logs an entry, and the method returns nothing
	 * whether or not the value matched.
	 */
	private void writeRegWithCheck(int regAddr, int data) {
		int cnt = 10;
		do {
			writeReg(regAddr, data);
			if (10 != cnt) {
				try {
					Thread.sleep(40);
				} catch (InterruptedException ex) {
					AppMain.myLogger.severe(ex.toString());
				}
				AppMain.myLogger.info(String.format("try to write reg %d to 0x%08x; cnt = %d%n", regAddr, data, cnt));
			}
		} while ((readReg(regAddr) != data) && (0 < cnt--));
	}

	private final I2CCont i2cCont;
	private final int baseAddr;
	public int devAddr;
	
	/**
	 * Shared by the setCLKs steps and readSi5338, each of which overwrites it.
	 */
	private double Fvco = 0;
	private final double Fpfd = 25; //MHz
	private double CLK0 = 0;
	private double CLK1 = 0;
	private double CLK2 = 0;
	private double CLK3 = 0;

	/**
	 * Filled by getFvcoSetting and merged by writeFvcoSetting; reg51 also collects the output bits
	 * set in setCLKs before applyNewClk writes it.
	 */
	private int reg48, reg49, reg50, reg51;
	
	/**
	 * One entry per register 0 to 350, the range setReg accepts; setReg uses 0 to skip a register,
	 * 255 to write it whole and any other value as the bits to change.
	 */
	private final int[] regMask = {
			  0, //  0
			  0, //  1
			  0, //  2
			  0, //  3
			  0, //  4
			  0, //  5
			 29, //  6
			  0, //  7
			  0, //  8
			  0, //  9
			  0, // 10
			  0, // 11
			  0, // 12
			  0, // 13
			  0, // 14
			  0, // 15
			  0, // 16
			  0, // 17
			  0, // 18
			  0, // 19
			  0, // 20
			  0, // 21
			  0, // 22
			  0, // 23
			  0, // 24
			  0, // 25
			  0, // 26
			128, // 27
			255, // 28
			255, // 29
			255, // 30
			255, // 31
			255, // 32
			255, // 33
			255, // 34
			255, // 35
			 31, // 36
			 31, // 37
			 31, // 38
			 31, // 39
			255, // 40
			127, // 41
			 63, // 42
			  0, // 43
			  0, // 44
			255, // 45
			255, // 46
			 63, // 47
			255, // 48
			255, // 49
			255, // 50
			255, // 51
			255, // 52
			255, // 53
			255, // 54
			255, // 55
			255, // 56
			255, // 57
			255, // 58
			255, // 59
			255, // 60
			255, // 61
			 63, // 62
			255, // 63
			255, // 64
			255, // 65
			255, // 66
			255, // 67
			255, // 68
			255, // 69
			255, // 70
			255, // 71
			255, // 72
			 63, // 73
			255, // 74
			255, // 75
			255, // 76
			255, // 77
			255, // 78
			255, // 79
			255, // 80
			255, // 81
			255, // 82
			255, // 83
			 63, // 84
			255, // 85
			255, // 86
			255, // 87
			255, // 88
			255, // 89
			255, // 90
			255, // 91
			255, // 92
			255, // 93
			255, // 94
			 63, // 95
			  0, // 96
			255, // 97
			255, // 98
			255, // 99
			255, // 100
			255, // 101
			255, // 102
			255, // 103
			255, // 104
			255, // 105
			191, // 106
			255, // 107
			255, // 108
			255, // 109
			255, // 110
			255, // 111
			255, // 112
			255, // 113
			255, // 114
			255, // 115
			255, // 116
			255, // 117
			255, // 118
			255, // 119
			255, // 120
			255, // 121
			255, // 122
			255, // 123
			255, // 124
			255, // 125
			255, // 126
			255, // 127
			255, // 128
			 15, // 129
			 15, // 130
			255, // 131
			255, // 132
			255, // 133
			255, // 134
			255, // 135
			255, // 136
			255, // 137
			255, // 138
			255, // 139
			255, // 140
			255, // 141
			255, // 142
			255, // 143
			255, // 144
			  0, // 145
			  0, // 146
			  0, // 147
			  0, // 148
			  0, // 149
			  0, // 150
			  0, // 151
			255, // 152
			255, // 153
			255, // 154
			255, // 155
			255, // 156
			255, // 157
			 15, // 158
			 15, // 159
			255, // 160
			255, // 161
			255, // 162
			255, // 163
			255, // 164
			255, // 165
			255, // 166
			255, // 167
			255, // 168
			255, // 169
			255, // 170
			255, // 171
			255, // 172
			255, // 173
			255, // 174
			255, // 175
			255, // 176
			255, // 177
			255, // 178
			255, // 179
			255, // 180
			 15, // 181
			255, // 182
			255, // 183
			255, // 184
			255, // 185
			255, // 186
			255, // 187
			255, // 188
			255, // 189
			255, // 190
			255, // 191
			255, // 192
			255, // 193
			255, // 194
			255, // 195
			255, // 196
			255, // 197
			255, // 198
			255, // 199
			255, // 200
			255, // 201
			255, // 202
			 15, // 203
			255, // 204
			255, // 205
			255, // 206
			255, // 207
			255, // 208
			255, // 209
			255, // 210
			255, // 211
			255, // 212
			255, // 213
			255, // 214
			255, // 215
			255, // 216
			255, // 217
			  0, // 218
			  0, // 219
			  0, // 220
			  0, // 221
			  0, // 222
			  0, // 223
			  0, // 224
			  0, // 225
			  0, // 226
			  0, // 227
			  0, // 228
			  0, // 229
			255, // 230
			  0, // 231
			  0, // 232
			  0, // 233
			  0, // 234
			  0, // 235
			  0, // 236
			  0, // 237
			  0, // 238
			  0, // 239
			  0, // 240
			255, // 241
			  2, // 242
			  0, // 243
			  0, // 244
			  0, // 245
			255, // 246
			  0, // 247
			  0, // 248
			  0, // 249
			  0, // 250
			  0, // 251
			  0, // 252
			  0, // 253
			  0, // 254
			255, // 255
			  0, // 256
			  0, // 257
			  0, // 258
			  0, // 259
			  0, // 260
			  0, // 261
			  0, // 262
			  0, // 263
			  0, // 264
			  0, // 265
			  0, // 266
			  0, // 267
			  0, // 268
			  0, // 269
			  0, // 270
			  0, // 271
			  0, // 272
			  0, // 273
			  0, // 274
			  0, // 275
			  0, // 276
			  0, // 277
			  0, // 278
			  0, // 279
			  0, // 280
			  0, // 281
			  0, // 282
			  0, // 283
			  0, // 284
			  0, // 285
			  0, // 286
			255, // 287
			255, // 288
			255, // 289
			255, // 290
			255, // 291
			255, // 292
			255, // 293
			255, // 294
			255, // 295
			255, // 296
			255, // 297
			255, // 298
			 15, // 299
			  0, // 300
			  0, // 301
			  0, // 302
			255, // 303
			255, // 304
			255, // 305
			255, // 306
			255, // 307
			255, // 308
			255, // 309
			255, // 310
			255, // 311
			255, // 312
			255, // 313
			255, // 314
			 15, // 315
			  0, // 316
			  0, // 317
			  0, // 318
			255, // 319
			255, // 320
			255, // 321
			255, // 322
			255, // 323
			255, // 324
			255, // 325
			255, // 326
			255, // 327
			255, // 328
			255, // 329
			255, // 330
			 15, // 331
			  0, // 332
			  0, // 333
			  0, // 334
			255, // 335
			255, // 336
			255, // 337
			255, // 338
			255, // 339
			255, // 340
			255, // 341
			255, // 342
			255, // 343
			255, // 344
			255, // 345
			255, // 346
			 15, // 347
			  0, // 348
			  0, // 349
			  0, // 350
	};
}
