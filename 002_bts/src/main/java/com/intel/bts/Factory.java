/*
 * A tab module whose constructor tags it with the factory tab type and the config image type, and
 * whose init always reports success while close does nothing.
 */
package com.intel.bts;

public class Factory extends BtsModule{
    
    public Factory(BTS bts) {
    	super(bts);
    	
    	btsTabType = BtsConst.TabType.FACTORY;
    	btsImageType = BtsConst.ImageType.CONFIG;
    }
    
    @Override
    public boolean init() {
    	return true;
    }
    
    @Override
    public void close() {
    }

}
