// Stand-in for Zendesk's Belvedere BelvedereResult (not served by a registry): a picked file.
package com.zendesk.belvedere;

import java.io.File;

public class BelvedereResult {
    private final File file;

    public BelvedereResult(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
