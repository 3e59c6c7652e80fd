/*
 * Supplies Linux server details through a single lazily created instance. The shares are the entry
 * names of the /shares directory, and their paths are built under it. The serial number is read
 * from /proc/qinfo/SerialNumber. accept passes this object to a Visitor.
 */
package com.rentalin.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.TimeZone;

class LinuxServerState implements ServerState {
    private static final String Qinfo = "/proc/qinfo/";
    private static LinuxServerState _instance;
    private File _shareRoot;

    static LinuxServerState getInstance() {
        if (_instance == null)
            _instance = new LinuxServerState();
        return _instance;
    }

    private LinuxServerState() {
        _shareRoot = new File("/shares");
    }

    public String[] getShares() throws Exception {
        // File.list returns null when /shares is not a readable directory, and getShareCount then
        // throws NullPointerException.
        return _shareRoot.list();
    }

    public String getDirectoryPath(String share) throws Exception {
        // Joins without checking that the share exists, e.g. "media" gives "/shares/media".
        return _shareRoot.getAbsolutePath() + "/" + share;
    }

    public String getTimeZoneIDString() {
        TimeZone zone = TimeZone.getDefault();
        return zone.getID();
    }

    public int getShareCount() throws Exception {
        return getShares().length;
    }

    public long getCurrTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Method returns object describing servers serial, or 0 if it can not be read.
     */
    public Integer getSerialNumber() {
      BufferedReader rdr;
      String serialStr;

      try {
          // The first line is parsed as a decimal int; a missing file, an empty file or text that
          // is not a number all give 0.
          rdr = new BufferedReader(new InputStreamReader(new FileInputStream(Qinfo + "SerialNumber")));
          serialStr = rdr.readLine();
          return new Integer(Integer.parseInt(serialStr));
      } catch (Exception e) {
          return new Integer(0);
      }
    }

    /**
    * Function calls visitor.
    */
    public Object accept( Visitor v ) throws Exception {
      // Returns whatever the visitor's visit method gives for this state object.
      return v.visit( this );
    }
 }
