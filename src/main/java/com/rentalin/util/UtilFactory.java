package com.rentalin.util;

import java.lang.reflect.Method;

/**
* Factory class, to help generate class for given operation system.
*/
public class UtilFactory {
    /**
    * Prefix of the platform specific class names.
    */
    private static String prefix;

    static {
        // The prefix selects the implementation class, e.g. "Linux" gives
        // com.rentalin.util.LinuxServerState. On Windows the native library also loads here, and
        // a failure to load it stops this class from initializing.
        String os_name = System.getProperty("os.name");
        if (os_name.toLowerCase().startsWith("windows")) {
            System.loadLibrary("snapnt");
            prefix = "NT";
        }
        else {
            if (os_name.toLowerCase().startsWith("server")) {
                prefix = "Snap";
            }
            else {
                if (os_name.toLowerCase().startsWith("linux"))
                    prefix = "Linux";
                else
                    prefix = os_name;
            }
        }
    }

    /**
    * Method checks for platform and returns ServerState object for specific operation system or exception if platform is unknown.
    */
    public static ServerState createServerState() throws Exception {
        if (prefix == null)
            throw new Exception("Unable to create ServerState for the current platform");

        Class _class_obj;
        try {
            _class_obj = Class.forName("com.rentalin.util." + prefix + "ServerState");
        } catch (ClassNotFoundException e) {
            throw new Exception("Unable to create ServerState for the current platform " + prefix);
        }

        // The chosen class must declare a static no-argument getInstance, which may be
        // package-private because the lookup uses getDeclaredMethod.
        Method _get_instance = _class_obj.getDeclaredMethod("getInstance", null);
        return (ServerState)_get_instance.invoke(null, null);
    }

    /**
    * Process to get file attribute depend on platform.
    */
    public static FileAttribute createFileAttribute() throws Exception {
        if (prefix == null)
            throw new Exception("Unable to create FileAttribute for the current platform");

        // "Snap" uses the native implementation directly instead of a reflective lookup.
        if (prefix.equals("Snap")) // use SnapFS native methods
            return FileAttribute.getDefaultFileAttribute();
        else {
            // try to instantiate actual impl class depending on platform
            Class _class_obj;
            try {
                _class_obj = Class.forName("com.rentalin.util."+ prefix + "FileAttribute");
            } catch (ClassNotFoundException e) {
                throw new Exception("Unable to create FileAttribute for the current platform " + prefix);
            }

            Method _get_instance = _class_obj.getDeclaredMethod("getInstance", null);
            return (FileAttribute)_get_instance.invoke(null, null);
        }
    }
}
