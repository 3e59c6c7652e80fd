package com.rentalin.util;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Only the modification time is real here; the system, hidden, archive and read-only flags are
 * always false.
 */
class LinuxFileAttribute extends FileAttribute {
    private static LinuxFileAttribute _instance;
    /**
     * One shared instance is updated on each call; returning a clone keeps later calls from
     * changing objects already handed out.
     */
    private Attributes _attribute;

    static LinuxFileAttribute getInstance() {
        if (_instance == null)
            _instance = new LinuxFileAttribute();
        return _instance;
    }

    private LinuxFileAttribute() {
        _attribute = new Attributes(false, false, false, false, 0L);
    }

    /**
     * Methos checks if file name is not null or 0 length, then retrieves file object, sets last modified time to attribute class
     * and return clone of attributes class.
     */
    public Attributes getAttributes(String fpath) {
        if (fpath == null || fpath.length() == 0)
            throw new IllegalArgumentException("file path is null or 0 length");

        File file = new File(fpath);
        // File.lastModified returns 0 for a missing file, so a missing path gives time 0 rather
        // than an error.
        _attribute.setLastModified(file.lastModified());
        return (Attributes)_attribute.clone();
    }

    /**
     * When called method checks input parameters then retrieves file object, sets last modified time in to the file
     * when set_mode holds SET_MODIFIED_ONLY.
     */
    public void setAttributes(String fpath, Attributes p_attrs, byte set_mode) throws Exception {
        if (fpath == null || fpath.length() == 0)
            throw new IllegalArgumentException("file path is null or 0 length");

        if (p_attrs == null)
            throw new IllegalArgumentException("attribute folder is null");

        File file = new File(fpath);
        if (!file.exists())
            throw new FileNotFoundException(file.getAbsolutePath());

        if ((set_mode & SET_MODIFIED_ONLY) == SET_MODIFIED_ONLY && !file.setLastModified(p_attrs.getLastModified()))
            throw new Exception("failed to set modificatin date for " + file.getAbsolutePath());
    }
 }
