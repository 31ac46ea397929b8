package arc.archive;

import app.archive.EntryContext;

import java.util.List;

/**
 * This extends Throwable directly, so catch (Exception) does not catch it.
 */
public final class ArchiveRegistry$ExNotAnArchive extends Throwable {
    /**
     * Comma-separated names, or an empty string when nothing is registered.
     */
    private static String getSupportedTypes() {
        String ret = null;
        List types = ArchiveRegistry.getMimeTypes();
        for (int i = 0; i < types.size(); i++) {
            if(ret==null) ret = ((EntryContext)types.get(i)).getName();
            else ret += ", "+((EntryContext)types.get(i)).getName();
        }
        return ret==null? "" : ret;
    }
    public ArchiveRegistry$ExNotAnArchive(String type) {
        super("Cannot read MIME type "+type+" as an archive. Expected one of ["+getSupportedTypes()+"]");
    }
}
