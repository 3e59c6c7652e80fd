package com.rentalin.util;

/**
 * Platform implementations come from UtilFactory.createServerState and can be visited through
 * Visitable.
 */
public interface ServerState extends Visitable {
    /**
    * Abstract method for retrieving array of shares on your server.
    */
    public String[] getShares() throws Exception;
    /**
    * Abstract method for retrieving share path on your server.
    */
    public String getDirectoryPath(String share_name) throws Exception;
    /**
    * Retieves timezone id from your server.
    */
    public String getTimeZoneIDString() throws Exception;
    /**
    * Abstract method for retrieving share count of your server.
    */
    public int getShareCount() throws Exception;
    /**
    * Abstract method for retrieving servers time.
    */
    public long getCurrTimeMillis();
}
