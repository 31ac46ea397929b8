/*
 * EntryVisitor that prints one line per entry to standard output and keeps a running entry count
 * and byte total. It never stops the walk.
 */
package app.archive;

import arc.archive.aar;

public class EntryListPrinter implements EntryVisitor {
    private long entryCount;
    private long totalSize;

    private EntryListPrinter() {
    }

    @Override
    public boolean visit(EntryInfo entry) {
        // The comment, formatted size and unit name go through nested aar.padText calls with 32, 8
        // and 10, and the entry name is appended last.
        String str = aar.padText(aar.padText(aar.padText(
                        "", entry.getComment(), 32), aar.formatNumber(entry.getSize()), 8),
                aar.unitName(entry.getSize()), 10) + entry.getName();
        System.out.println(str);

        entryCount++;
        // An unknown size (-1) does not lower the total.
        if (entry.getSize() > 0) totalSize += entry.getSize();
        return true;
    }

    public long getEntryCount() {
        return entryCount;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public EntryListPrinter(ConstructorMarker marker) {
        this();
    }
}
