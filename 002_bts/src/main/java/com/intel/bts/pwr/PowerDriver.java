/*
 * Reads voltage, current, power and temperature from power devices on an I2C bus, using one
 * I2CCont controller set up in the constructor. Most read methods fetch a 16-bit register, swap
 * its bytes and turn the raw code into a number with the LINEAR11, scaled 16-bit or two's
 * complement helpers. Results go into the shared fields current, voltage and powerVal, which the
 * getters return, so a read call must come before the getters and each later read overwrites the
 * last one. A register whose low byte, and for many reads also whose high byte, is all ones counts
 * as a failed read and gives -1.
 */
package com.intel.bts.pwr;

import com.intel.bts.AppMain;
import com.intel.i2c.I2CCont;

import java.io.IOException;

public class PowerDriver{

  /**
   * Here it only supplies the I2C master service to the controller in the constructor.
   */
  protected Power power;
  private I2CCont i2cCont;
  private static final int MAX6581ADDR = 0x4d;
  private static final int PowerMaxAddr = 0x5e;

  /**
   * readLtc3884, readED8401 and readLtc3888 all use address 0x47, so they talk to the same bus
   * address.
   */
  private static final int LTC3884ADDR = 0x47;
  private static final int ED8401ADDR = 0x47;
  /**
   * Register indices used by configINA219 and the readINA219 methods.
   */
  private static final int INA_CONFIG = 0x00;
  private static final int INA_SHUNTVOL = 0x01;
  private static final int INA_BUSVOL = 0x02;
  private static final int INA_POWER = 0x03;
  private static final int INA_CURRENT = 0x04;
  private static final int INA_CAL = 0x05;
  /**
   * readED8401 and readLtc3888 set currentLow when the current read is below this value.
   */
  private static final double  displayCurrentThreshold=3000; //mA
  public PowerDriver(Power power) throws IOException {
    this.power = power;
    try {
      // A failure is passed on, so the caller does not go on with a controller that is not set up.
      i2cCont = new I2CCont(1, power.i2cMasterService, 0);
      i2cCont.init(50000000, 0);
    } catch (Exception ex) {
      // The error is logged before it is wrapped, so the cause is recorded even if the caller
      // drops the IOException.
      AppMain.myLogger.severe(ex.toString());
      throw new IOException(ex);
    }
  }
  /**
   * The left shift drops every bit above bitsLen, so only the low bits count; e.g. value 29
   * (11101b), bitsLen 5: shift 27, and the arithmetic right shift gives -3.
   */
  private int getValueFromComp( int value, int bitsLen){
        // sign-extend a two's complement value of bitsLen bits
        int shift=32-bitsLen;
        int data=value<<shift;
        data=data>>shift;
        return data;
  }

  /**
   * Integer part from register ch, fraction from register ch+80, whose top three bits count
   * eighths; e.g. 25 and 0xA0 give 25 + 5*0.125 = 25.625.
   */
  public double getMax6581Temp( int ch) {
    int inte=i2cCont.readReg8(MAX6581ADDR, ch); //integer 0~255 positive,2's complement for negative
    int deci=( i2cCont.readReg8(MAX6581ADDR, (ch+80)) )>>5;  //fraction in 0.125 steps (3bits)
    return inte+0.125*deci;
  }

  /**
   * Unsigned 16-bit mantissa times 2^expr, scaled by 1000; e.g. 0x2000 with expr -13 gives 1000.
   */
  public double conv_16L( int tmp, int expr) {
    double flac=Math.pow(2,expr)*1000;
    return flac*(tmp & 0xFFFF);
  }

  // PMBus LINEAR11: 5-bit exponent, 11-bit two's complement mantissa
  public double conv_11L( int tmp) {
    // Worked example: 0xD2A0 has mantissa 0x2A0 = 672 and exponent bits 11010 = 26, read as -6, so
    // the result is 672/64 = 10.5.
    int y=tmp&0x7ff;
    double flac=1;
    // Bit 10 set means a negative mantissa, so it is turned into its negative two's complement
    // value.
    if((y&0x400)==1024 )
      y=-1*(0x7ff-y+1);
    // tmp must be a 16-bit value, as swap16 returns, so that this shift leaves only the five
    // exponent bits.
    int n=tmp>>11;
    if((n&0x10)==16){
      // A negative 5-bit exponent becomes its magnitude; e.g. 26 becomes 6, meaning six halvings.
      n=31-n+1;
      for( int i=0;i<n;i++)
        flac=flac/2;
     }
     else{
        for( int i=0;i<n;i++)
          flac *=2;
      }
    return flac*y;
  }
  /**
   * Swaps the two low bytes and drops any higher bits; e.g. 0x1234 becomes 0x3412.
   */
  public int swap16(int data){
    int ret=((data&0xff)<<8)+((data&0xff00)>>8);
    ret=ret&0xffff;
    return ret;
  }
  public double code2voltage(int code){
    // Drops six low bits and centres the code on 0x20000; e.g. code>>6 = 0x30000 gives 0x10000,
    // then 0.3*0x10000/0x20000 = 0.15, returned without sign.
    code=(code>>6)-0x20000;
    double volt=code;
    volt=volt*0.3;
    volt=volt/(0x20000);
    return Math.abs(volt);
  }
  /**
   * Same as code2voltage but with a 3.3 full scale, and the sign is kept.
   */
  public double code2voltageSGL(int code){
    code=(code>>6)-0x20000;
    double volt=code;
    volt=volt*3.3;
    volt=volt/(0x20000);
    return volt;
  }

  /**
   * Shared results of the most recent read call; the methods that fail early leave them as zero or
   * as an earlier partial value.
   */
  private double current;
  private double voltage;
  private double powerVal;
  /*
   * read em2130 output voltage and current of the given rail
   * return value: 0 OK, -1 ERROR
   */
  public int readEM2130(int rail){
    // Rails map 1 to 0x42, 2 to 0x4e and 3 to 0x41; any other rail clears voltage and current and
    // returns -1.
    int dev_addr=0;
    switch(rail){
      case 2: dev_addr=0x4e;
              break;
      case 3: dev_addr=0x41;
              break;
      case 1: dev_addr=0x42;
              break;
      default: voltage=0;
               current=0;
               return -1;
    }
    int temp=0;
    try{
      int read_vout=i2cCont.readReg16(dev_addr, (0x8b));
      // The error test is on the raw word, before swap16 puts the bytes into value order.
      if((read_vout & 0xff)==0xff){
        System.out.println(String.format("Read voltage error: 0x%x", read_vout));
        return -1;
      }

      temp=i2cCont.readReg16(dev_addr, (0x8e));
      temp=swap16(temp);
      temp=(int)conv_11L(temp);

      read_vout=swap16(read_vout);
      voltage=conv_16L(read_vout, -13);
      int read_iout=i2cCont.readReg16(dev_addr, (0x8c));
      if((read_iout &0xff)==0xff || (read_iout &0xff00)==0xff00){
        System.out.println(String.format("Read current error: 0x%x ", read_iout));
        return -1;
      }
      read_iout=swap16(read_iout);
      // conv_11L gives the current in whole units, so multiplying by 1000 gives milli-units.
      current=conv_11L(read_iout)*1000;
    }
    catch(Exception ex){
      AppMain.myLogger.severe(ex.toString());
      return -1;
    }
    return 0;
  }
  /**
   * vol is in milli-units; rails 0, 1 and 2 map to 0x41, 0x46 and 0x47, and other rails return
   * without writing.
   */
  public void setEm2130Voltage(int rail, int vol){
    int dev_addr=0;
    switch(rail){
      case 0: dev_addr=0x41;
              break;

      case 1: dev_addr=0x46;
              break;

      case 2: dev_addr=0x47;
              break;

      default:  return; //not support
    }
    // Only the low five bits of this register are used, read as a signed exponent.
    int exponent=i2cCont.readReg8(dev_addr, (0x20));
    exponent=getValueFromComp(exponent,5);
    // Example: raw exponent 0x17 is -9, so vol 1200 gives 1.2*512 = 614.4, cut to 614.
    int data=(int)((vol/1000.0)/Math.pow(2,exponent));
    i2cCont.writeReg16(dev_addr,0x21,data);
  }
  /**
   * Takes a bus address directly rather than a rail number.
   */
  public double readEM2130Temp(int dev_addr){
    int temp=i2cCont.readReg16(dev_addr, (0x8e));
      temp=swap16(temp);
      return conv_11L(temp);
  }
  public int readED8401(){
    int dev_addr=ED8401ADDR;
          try{
      int read_vout=i2cCont.readReg16(dev_addr, (0x8b));
      if((read_vout & 0xff)==0xff){
        System.out.println(String.format("Read ED8401 voltage error: 0x%x", read_vout));
        return -1;
      }

      read_vout=swap16(read_vout);
      voltage=conv_16L(read_vout, -13);
      int read_iout=i2cCont.readReg16(dev_addr, (0x8c));
      if((read_iout &0xff)==0xff || (read_iout &0xff00)==0xff00){
        System.out.println(String.format("Read current error: 0x%x ", read_iout));
        return -1;
      }
      read_iout=swap16(read_iout);
      current=conv_11L(read_iout)*1000;
      // currentLow is only updated when both reads pass their error checks.
      if(current<displayCurrentThreshold)
        currentLow=true;
      else
        currentLow=false;
    }
    catch(Exception ex){
      // The exception is logged but the method still returns 0, with whatever fields were already
      // set.
      AppMain.myLogger.severe(ex.toString());
    }
          return 0;
  }

  public double readEd8401Temp(){
    int read_temp=i2cCont.readReg16(ED8401ADDR, 0x8e);
      read_temp=swap16(read_temp);
      return conv_11L(read_temp);
  }

  /**
   * With isInput the fields end up holding input voltage and input current; otherwise the output
   * current is estimated from input power at 85% efficiency.
   */
  public int readLtc3884(boolean isInput){
    int dev_addr=LTC3884ADDR;
    double readVin;
    try{
      int readVout=i2cCont.readReg16(dev_addr, (0x8b));
      if((readVout & 0xff)==0xff || (readVout&0xff00)==0xff00){
        System.out.println(String.format("Read voltage error: 0x%X", readVout));
        return -1;
      }

      readVout=swap16(readVout);
      // Exponent -12, so raw 0x1000 gives 1000.
      voltage=conv_16L(readVout, -12);

      int data=i2cCont.readReg16(dev_addr, 0x88);
      data=swap16(data);
      readVin=conv_11L(data);   //in V
      readVin=readVin*1000; //mV
      // Pauses 200 ms between the input voltage read and the input current read.
      Thread.sleep(200);
    //read input current
      int readiin=i2cCont.readReg16(dev_addr, (0x89));
      if((readiin &0xff)==0xff || (readiin &0xff00)==0xff00){
        System.out.println(String.format("Read current error: 0x%X", readiin));
        return -1;
      }
      readiin=swap16(readiin);
      current=conv_11L(readiin)*1000;
      if(isInput){
        voltage=readVin;
        return 0;
      }
      int eff=85;
      // Example: Vin 12000, Iin 1000, Vout 1000 gives 12000*1000*85/1000/100 = 10200; since this
      // is double arithmetic, a zero output voltage gives infinity or NaN, not an exception.
      current=readVin*current*eff/voltage/100; // mA
    }
    catch(InterruptedException ex){
     AppMain.myLogger.severe(ex.toString());
    }
    return 0;
  }

  public double readLtc3884Temp(){
    int read_temp=i2cCont.readReg16(LTC3884ADDR, 0x8e);
    read_temp=swap16(read_temp);
    return  conv_11L(read_temp);
  }

  public int readLtc3888(){
    int dev_addr=0x47;
    try{
      // Cleared first so that a failed read leaves zeros instead of earlier values.
      voltage=0;
      current=0;
      int read_vout=i2cCont.readReg16(dev_addr, (0x8b));
      if((read_vout & 0xff)==0xff){
        System.out.println(String.format("Read Ltc3888 voltage error: 0x%x", read_vout));
        return -1;
      }
      read_vout=swap16(read_vout);
      voltage=conv_16L(read_vout, -12);

      // Output current comes from register 0xE1 here, not 0x8c as in the other output reads.
      int read_iout=i2cCont.readReg16(dev_addr, (0xE1));
      if((read_iout &0xff)==0xff || (read_iout &0xff00)==0xff00){
        System.out.println(String.format("Read Ltc3888 current error: 0x%x ", read_iout));
        return -1;
      }
      read_iout=swap16(read_iout);
      current=conv_11L(read_iout)*1000;
      if(current<displayCurrentThreshold)
         currentLow=true;
      else
        currentLow=false;
    }
    catch(Exception ex){
     AppMain.myLogger.severe(ex.toString());
    }
          return 0;
  }

  public double readLtc3888Temp(){
    int dev_addr = 0x47;
    int read_temp=i2cCont.readReg16(dev_addr, 0x8e);
    read_temp=swap16(read_temp);
    return conv_11L(read_temp);
  }
  /*
   * read ltm46xx output voltage and current of the given rail
   * return value: 0 OK, -1 ERROR
   */
  public int readLtm46xx(int rail){
    int dev_addr=0;
    // Cleared before the rail check, so an unsupported rail also leaves zeros.
    current=0;
    voltage=0;
    switch(rail){
      case 1: dev_addr=0x42;
              break;
      case 3: dev_addr=0x41;
              break;
      default: return -1;
    }
    try{
      voltage=0;
      current=0;
      int read_vout=i2cCont.readReg16(dev_addr, (0x8b));
      if((read_vout & 0xff)==0xff || (read_vout&0xff00)==0xff00){
        System.out.println(String.format("Read Ltm46xx voltage error: 0x%x", read_vout));
        return -1;
      }
      read_vout=swap16(read_vout);
      voltage=conv_16L(read_vout, -12);
      int read_iout=i2cCont.readReg16(dev_addr, (0x8c));
      if((read_iout &0xff)==0xff || (read_iout &0xff00)==0xff00){
        System.out.println(String.format("Read Ltm46xx current error: 0x%x ", read_iout));
        return -1;
      }
      read_iout=swap16(read_iout);
      current=conv_11L(read_iout)*1000;
    }
    catch(Exception ex){
      AppMain.myLogger.severe(ex.toString());
      return -1;
    }
    return 0;
  }

  public double readLtm46xxTemp(int rail){

    int dev_addr=0;
    switch(rail){
      case 1: dev_addr=0x42;
              break;
      case 3: dev_addr=0x41;
              break;
      // An unsupported rail gives -1 as the returned value.
      default: return -1;
    }
    int read_temp = i2cCont.readReg16(dev_addr, 0x8e);
    read_temp=swap16(read_temp);
    return conv_11L(read_temp);

  }

  public double conv_ShuntVol(int tmp) {
    // 16-bit two's complement, 10uV per LSB
    if((tmp&0x8000)==0x8000)
      tmp=-1*(0xffff-tmp+1);
    return tmp/100.0;
  }

  public int readINA219ShuntVol(){
    int dev_addr=0x4e;
    try{
      int read_vout=i2cCont.readReg16(dev_addr, INA_SHUNTVOL);
      if((read_vout & 0xff)==0xff || (read_vout & 0xff00)==0xff00){
        System.out.println(String.format("Read INA219 Shunt voltage error: 0x%x", read_vout));
        return -1;
      }
      // The shunt voltage is only logged at fine level; no field is set.
      double vol=conv_ShuntVol(read_vout); //mV
      AppMain.myLogger.fine(String.format("Read INA219 Shunt Vol %.3f mV.", vol));
    }
    catch(Exception ex){
      AppMain.myLogger.severe(ex.toString());
    }
          return 0;
  }

  public int readINA219BusVol(){
    int dev_addr=0x4e;
    int cnt=0;
    try{
      int read_vout;
      // Polls every 100 ms until the conversion-ready bit is set, for at most 50 reads, about five
      // seconds.
      while(true){
        read_vout=i2cCont.readReg16(dev_addr, INA_BUSVOL);
        if((read_vout & 0xff)==0xff || (read_vout & 0xff00)==0xff00){
          System.out.println(String.format("Read INA219 Bus voltage error: 0x%x", read_vout));
          return -1;
        }
        if( (read_vout &1)==1){   //check Math_OF
          AppMain.myLogger.severe(String.format("INA219 power or current out of range!",read_vout));
          return -1;
        }
        // Bits 3 to 15 hold the value, 4 units per step; e.g. 0x2FA2 gives 1524*4 = 6096, and its
        // bit 1 is set, so the loop ends there.
        voltage=(((read_vout>>3)& 0x1fff)*4);
        cnt++;
        Thread.sleep(100);
        if( (read_vout &2)==2)   //check conversion ready
          break;
        if(cnt==50){
          break;
        }
      }
      if(cnt==50)
        AppMain.myLogger.severe(String.format("INA219 Bus Vol conversion is not available(0x%x).",read_vout));
    }
    catch(Exception ex){
      AppMain.myLogger.severe(ex.toString());
    }
          return 0;
  }

  public int readINA219Power(){
    int dev_addr=0x4e;
    try{
      int read_iout=i2cCont.readReg16(dev_addr, INA_POWER);
      if((read_iout &0xff)==0xff || (read_iout &0xff00)==0xff00){
        System.out.println(String.format("Read INA219 power error: 0x%x ", read_iout));
        return -1;
      }
      // Each raw step counts 20 mW; e.g. 50 gives 1000 mW.
      double iout=read_iout*20; //mW
      this.powerVal=iout;
    }
    catch(Exception ex){
      AppMain.myLogger.severe(ex.toString());
    }
          return 0;
  }

  public int readINA219Current(){
    int dev_addr=0x4e;
    try{
      int read_iout=i2cCont.readReg16(dev_addr, INA_CURRENT);
      if((read_iout &0xff)==0xff || (read_iout &0xff00)==0xff00){
        System.out.println(String.format("Read INA219 current error: 0x%x ", read_iout));
        return -1;
      }
      // The register is signed 16-bit and used as mA directly; e.g. 0xFFF6 gives -10.
      if((read_iout & 0x8000)==0x8000)
        read_iout=-1*(0xffff-read_iout+1);

      double iout=(read_iout); //mA
      current=iout;
    }
    catch(Exception ex){
      AppMain.myLogger.severe(ex.toString());
    }
          return 0;
  }

  public int configINA219(){
    int dev_addr=0x4e;
    int calVal=0x00a0;
    int configVal=0x0000;
    try{
      // Writes calibration 0x00a0, waits 1 ms, then reads back the calibration and config
      // registers for logging only; the result is always 0.
      this.i2cCont.writeReg16(dev_addr, INA_CAL, calVal);
      Thread.sleep(1);
      calVal=i2cCont.readReg16(dev_addr, INA_CAL);
      AppMain.myLogger.info(String.format("INA219 cal Val is 0x%x", calVal));

      configVal=i2cCont.readReg16(dev_addr, INA_CONFIG);
      AppMain.myLogger.info(String.format("INA219 config Val is 0x%x", configVal));
    }
    catch(Exception ex){
      AppMain.myLogger.severe(ex.toString());
    }
    return 0;
  }
  /**
   * Set only by readED8401 and readLtc3888, and false until one of them has run.
   */
  public boolean currentLow=false;
  private boolean I2C_ENABLE=true;
  public int readINA219(){
    // Clears all three results first; the four reads then run in order, their return codes are
    // ignored and the method always returns 0.
    this.current=0;
    this.voltage=0;
    this.powerVal=0;
    this.readINA219ShuntVol();
    this.readINA219BusVol();
    this.readINA219Power();
    this.readINA219Current();
    return 0;
  }
  public double getCurrent(){
    return this.current;
  }
  public double getVoltage(){
    return this.voltage;
  }

  public double getPower(){
    return this.powerVal;
  }

}
