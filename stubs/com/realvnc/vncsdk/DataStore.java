// Stand-in for the proprietary screen-sharing SDK's data store (com.realvnc.vncsdk.DataStore):
// the file store is a file that must exist or be creatable.
package com.realvnc.vncsdk;

import java.io.File;
import java.io.IOException;

public class DataStore {
    public static void createFileStore(String path) throws Library.VncException {
        try {
            File file = new File(path);
            if (!file.exists() && !file.createNewFile()) {
                throw new Library.VncException("cannot create data store " + path);
            }
        } catch (IOException e) {
            throw new Library.VncException(e.getMessage());
        }
    }
}
