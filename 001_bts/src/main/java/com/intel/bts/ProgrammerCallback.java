/*
 * Hook that Programmer calls, when one is set, just before a programming run starts.
 */
package com.intel.bts;

public interface ProgrammerCallback {
    public void closeConnections();
}
