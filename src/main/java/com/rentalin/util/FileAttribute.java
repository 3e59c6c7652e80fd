/*
 * Defines the interface for reading and changing file attributes. Attributes carries the system,
 * hidden, archive and read-only flags plus the modification time in a mutable copy.
 * getFileAttribute returns the nested DefaultFileAttribute, backed by the two native methods, only
 * when os.name starts with "server", and throws otherwise. setAttributes takes one of the mode bit
 * masks to choose whether the flags, the time, or both are written.
 */
package com.rentalin.util;

public abstract class FileAttribute {
    /**
     * Bit masks for set_mode; SET_BOTH combines them into 0x3.
     */
    public static byte SET_ATTRIBUTES_ONLY = 0x1;
    public static byte SET_MODIFIED_ONLY = 0x2;
    public static byte SET_BOTH = (byte) (SET_ATTRIBUTES_ONLY | SET_MODIFIED_ONLY);
    
    /**
    * Abstract method for retrieving file attributes
    */
    public abstract Attributes getAttributes(String file_path) throws Exception;

    /**
     * Abstract method for setting file attributes.
     */
    public abstract void setAttributes(String file_path, Attributes p_attrs, byte set_mode) throws Exception;
    
    /**
    * Attributes container
    */
    public static class Attributes implements Cloneable {
        /**
         * A new Attributes has every flag false and a modification time of 0.
         */
        private boolean _system = false;
        private boolean _hidden = false;
        private boolean _archive = false;
        private boolean _read = false;
        private long _mod = 0L;

        /**
        * Class constructor
        */
        public Attributes (boolean system, boolean hidden, boolean archive, boolean read, long mod) {
            _system = system;
            _hidden = hidden;
            _archive = archive;
            _read = read;
            _mod = mod;
        }

 	    public Attributes () {}

        public boolean isSystem() { return _system; }

        public boolean isHidden() { return _hidden; }

        public boolean isArchive() { return _archive; }

        public boolean isReadOnly() { return _read; }

        public long getLastModified() { return _mod; }

        public void setSystem(boolean system) { _system = system; }

        public void setHidden(boolean hidden) { _hidden = hidden; }

        public void setArchive(boolean archive) { _archive = archive; }

        public void setReadOnly(boolean read) { _read = read; }

        public void setLastModified(long mod) { _mod = mod; }

         /**
         * Makes a clone of Attributes obj.
         */
        public Object clone() {
            // Every field is primitive, so the shallow Object.clone gives a fully independent
            // copy; the catch would leave null.
            Attributes _attribute = null;
            try {
                _attribute = (Attributes)super.clone();
            }
            catch (Exception ex) {
              // nothing to do
            }
            return _attribute;

        }
    }

    public static FileAttribute getDefaultFileAttribute() throws Exception {
        String os_name = System.getProperty("os.name");
        // os.name is compared in lower case, so "Server" also matches while "Linux" leads to the
        // exception.
        if (os_name.toLowerCase().startsWith("server"))
            return new DefaultFileAttribute();
        else
            throw new Exception("Unable to create ServerState for os=" + os_name);
    }

    public static FileAttribute getFileAttribute() throws Exception
    {
        return FileAttribute.getDefaultFileAttribute();
    }

    /**
     * Method checks if method was called with right parameters and calls native methods to retrieve file attributes.
     */
    private static class DefaultFileAttribute extends FileAttribute {
        /**
         * Checks if given string is not null and calls native method to retrieve file attributes.
         */
        public Attributes getAttributes(String fpath) throws Exception {
            Attributes p_attrs = new Attributes();
            if (fpath == null || fpath.length() == 0)
                throw new IllegalArgumentException("file path is null or 0 length");

            boolean res = _getAttributes(fpath, p_attrs);
            if (res)
                return p_attrs;
              else
                throw new Exception("Can not get attributes for " + fpath);
        }

        /**
         * If passed file is not null calls native method to add or change file attributes.
         */
        public void setAttributes(String fpath, Attributes p_attrs, byte set_mode) throws Exception {
            if (fpath == null || fpath.length() == 0)
                throw new IllegalArgumentException("file path is null or 0 length");

            if (p_attrs == null)
                throw new IllegalArgumentException("attribute folder is null");

            // Only the exact values 1, 2 and 3 pass; other byte values, even ones sharing a bit
            // with these masks, are rejected.
            if (!(set_mode == SET_ATTRIBUTES_ONLY || set_mode == SET_MODIFIED_ONLY || set_mode == SET_BOTH))
                throw new IllegalArgumentException("illegal attribute set mode");

            // The mode is split into two booleans, e.g. SET_MODIFIED_ONLY (0x2) gives false and
            // true, SET_BOTH gives true and true.
            boolean res = _setAttributes(fpath, p_attrs, ((set_mode & SET_ATTRIBUTES_ONLY) == SET_ATTRIBUTES_ONLY),
                                         ((set_mode & SET_MODIFIED_ONLY) == SET_MODIFIED_ONLY));

            if (!res)
                throw new Exception("Can not set attribute for " + fpath);
        }
    }

    /**
     * Implemented in native code; calling it before the native library is loaded throws
     * UnsatisfiedLinkError.
     */
    private static native boolean _getAttributes(String fpath, Attributes p_attrs);

    private static native boolean _setAttributes(String fpath, Attributes p_attrs, boolean set_attr, boolean set_attr_m);
}
