/*
 * Registers the SETSYSINFO tab with the CONFIG image; init() always succeeds and close() releases
 * nothing.
 */
package com.intel.bts;

public class SetSysInfo extends BtsModule {

    public SetSysInfo(BtsView btsView) {
        super(btsView);
        tabName = BtsView.TabName.SETSYSINFO;
        fpgaImageType = ProgrammerApp.ImageType.CONFIG;
    }

    @Override
    public boolean init() {
        return true;
    }

    @Override
    public void close() {
    }
}
