/*
 * Shared constants: name patterns for recognising devices, bus and register addresses, expected
 * product and board identifiers, and 32-bit image-type codes. ImageType pairs each image with the
 * file it loads and a time value. TabType gives each tab a position index, and several constants
 * share one index.
 */
package com.intel.bts;

public class BtsConst {
    /**
     * With a whole-string match, the leading and trailing wildcards accept any name that contains
     * "AG" anywhere.
     */
    public final static String FPGA_NAME_REGEX = ".*AG.*";
    public final static String MAX_NAME_REGEX = ".*10M.*";
    public final static int MAX_VERSION_ADDR = 0x20;
    public final static int AVALON_I2C_ADDR_SYS = 0x300;
    public final static int AVALON_I2C_ADDR_VID = 0x200;
    public final static int AVALON_I2C_ADDR_PWRMAX = 0x100;
    public final static int PROD_INFO_ADDR = 0x0;
    public final static int PROD_INFO_NET_ADDR = 0x20000000;
    public final static int PRODUCTION_ID = 76186;
    public final static int PRODUCTION_ID_NONEN = 75560;
    public final static int BOARD_ID = 0x41475349;
    public final static int IMAGE_TYPE_CONFIG = 0x4750494F;
    public final static int IMAGE_TYPE_FMCP = 0x58435631;
        public final static int IMAGE_TYPE_MXP = 0x58435632;
	public final static int IMAGE_TYPE_PAM4 = 0x4F534650;
	public final static int IMAGE_TYPE_QSFPDD1X2 = 0x58435634;
        public final static int IMAGE_TYPE_QSFPDD2X1 = 0x58435635;

        // FPGA configuration time
        public final static int FPGA_CONFIG_TIME = 20;

        // EPCQ program time
        public final static int EPCQ_PROGRAM_TIME = 900;

        public enum ImageType {
                CONFIG("bts_config.sof", FPGA_CONFIG_TIME),
                FMCP("bts_fmcp.sof", FPGA_CONFIG_TIME),
                MXP("bts_mxp.sof", FPGA_CONFIG_TIME),
                PAM4("bts_pam4.sof", FPGA_CONFIG_TIME),
                QSFPDD1X2("bts_qsfpdd1x2.sof", FPGA_CONFIG_TIME),
                QSFPDD2X1("bts_qsfpdd2x1.sof", FPGA_CONFIG_TIME),
                NET("bts_net.sof", FPGA_CONFIG_TIME),
                DUMMY("bts_dummy.sof", FPGA_CONFIG_TIME),
                /**
                 * MAX and CFI carry a progress time of zero, and EPCQ uses the much longer program
                 * time (900 against 20).
                 */
                MAX("max5.pof", 0),
                CFI("cfi/avst_config.cdf", 0),
                EPCQ("epcq/asx4_sss.cdf", EPCQ_PROGRAM_TIME),
                /**
                 * UNKNOWN has an empty image name and zero time, so it names no file.
                 */
                UNKNOWN("", 0);

                public final String imageName;
                /**
                 * Stored in the same unit as FPGA_CONFIG_TIME and EPCQ_PROGRAM_TIME.
                 */
                public final int progressTime;

                private ImageType(String imageName, int time) {
                        this.imageName = imageName;
                        this.progressTime = time;
                }
        };

        public enum TabType {
                HOME(0),
                SYSINFO(1),
                GPIO(2),
                FLASH(3),
                /**
                 * FMCP through QSFPDD2X1 all hold index 4, so an index alone cannot tell these
                 * five constants apart.
                 */
                FMCP(4),
                MXP(4),
                PAM4(4),
                QSFPDD1X2(4),
                QSFPDD2X1(4),
                NET(5),
                FACTORY(6),
                SIDEBUS(7);

                public final int index;

                private TabType(int index) {
                        this.index = index;
                }
        };
}
