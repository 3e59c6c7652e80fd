package com.rentalin.sys;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;

/**
* Platform independent wrapper for retrieving server info
*/
public class ServerInfo {
    /**
     * Path to information about the Server
     */
    private static final String Qinfo = "/proc/Qinfo/";
    /**
     * Created on first use under the class lock in getInstance.
     */
    private static ServerInfo _instance;
    private String _serverName = "UNKNOWN";

    /**
     * @return an instance of ServerInfo
     */
    public synchronized static ServerInfo getInstance() {
        if (_instance == null)
            _instance = new ServerInfo();
        return _instance;
    }

    private ServerInfo() {
    }

    /**
     * Provides access to a servers name if it doesn't already have one it creates the servers name.
     * @return servers name
     */
    public String getServerName() {
      // "UNKNOWN" marks the name as not yet resolved; a failed lookup leaves it in place, so the
      // next call tries again.
      if (_serverName.equals("UNKNOWN")) {
        try {
          _serverName = InetAddress.getLocalHost().getHostName();
        } catch( Exception ex) {
        }
      }
      return _serverName;
    }

    /**
     * Ignored; the server name is always taken from the local host.
     * @param serverName a string representing a servers name
     */
    public void setServerName(String serverName) {
    }

    /**
     * @return an int representing the serial number of the server, or 0 if it can not be read
     */
    public int getServerNumber() {
        try {
            // Reads the first line of Qinfo + "SerialNumber"; a missing file, an empty file or
            // non-integer text all give 0.
            BufferedReader rdr = new BufferedReader(new InputStreamReader(new FileInputStream(Qinfo + "SerialNumber")));
            String serialStr;
            serialStr = rdr.readLine();
            rdr.close();
            return Integer.parseInt(serialStr);
        } catch (Exception e) {
            return 0;
        }
    }
}
