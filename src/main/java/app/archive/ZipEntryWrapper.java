/*
 * Adapts a ZipEntry to EntryHandle, together with the data source the reader built for it. Zip
 * comments are not exposed: getComment always returns null. getSize may be -1 when the zip stream
 * has not learned the size.
 */
package app.archive;

import java.util.zip.ZipEntry;

class ZipEntryWrapper implements EntryHandle {
    private ZipEntry zipEntry;
    private ArchiveSource2 data;

    public ZipEntryWrapper(ZipEntry zipEntry, ArchiveSource2 data) {
        this.zipEntry = zipEntry;
        this.data = data;
    }

    @Override
    public boolean isDirectory() {
        return zipEntry.isDirectory();
    }

    @Override
    public String getName() {
        return zipEntry.getName();
    }

    @Override
    public String getComment() {
        return null;
    }

    @Override
    public long getSize() {
        return zipEntry.getSize();
    }

    @Override
    public ArchiveSource2 getData() {
        return data;
    }
}
