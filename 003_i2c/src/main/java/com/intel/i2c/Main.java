package com.intel.i2c;

/**
 * Entry point that ignores its arguments and exits with status 0.
 */
public class Main {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        System.exit(0);
    }
}
