/*
 * Abstract base for one tab's test module. The constructor copies the view, its controller and its
 * client app, and subclasses set the tab name and FPGA image type that the getters return.
 */
package com.intel.bts;

abstract class BtsModule {

    public BtsModule(BtsView bv) {
        btsView = bv;
        bvController = bv.bvController;
        clientApp = bv.clientApp;
    }

    public abstract boolean init();

    public abstract void close();

    public BtsView.TabName getTabName() {
        return tabName;
    }

    public ProgrammerApp.ImageType getFpgaImageType() {
        return fpgaImageType;
    }

    protected ClientApp clientApp = null;
    protected BtsView.TabName tabName;
    protected ProgrammerApp.ImageType fpgaImageType;
    protected BtsViewController bvController;
    protected BtsView btsView;
}
