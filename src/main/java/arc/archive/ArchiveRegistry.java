/*
 * Keeps a process-wide list of ArchiveFormat providers and uses it to choose a format by MIME type
 * or by file extension. openArchive picks a provider and opens a random-access stream for the
 * reader, and createArchive opens an output stream for a writer. In both, the stream is closed
 * again if the provider returns nothing or throws. Lookups scan providers in registration order,
 * and the first match wins. ExNotAnArchive reports an unknown type together with the list of
 * registered types.
 */
package arc.archive;

import app.archive.EntryContext;
import app.archive.PathName;
import app.archive.Parameters;
import app.archive.RandomAccessFileStream;
import app.archive.StringUtils;
import app.archive.FileUtil;
import app.archive.ArchiveFormat;
import app.archive.AbstractArchiveReader;
import app.archive.ArchiveOutput;
import arc.parameter.ExInvalidParameterValue;
import arc.parameter.ExParameterNotFound;
import arc.parameter.ExUnexpectedParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Vector;

/**
 * Registry of archive formats, used to open and create archives
 * 
 */
public class ArchiveRegistry {
    public static String COMPRESSION_LEVEL = "compression-level";

    /**
     * Shared static list, in registration order; a provider registered twice is scanned twice.
     */
    private static List providers = new Vector();

    public static void register(ArchiveFormat provider) {
        providers.add(provider);
    }

    /**
     * Compares the type's name exactly against each MIME type of each provider; a null type yields
     * null.
     */
    public static ArchiveFormat findByType(EntryContext type) {
        if(type==null) return null;
        for (int i = 0; i < providers.size(); i++) {
            ArchiveFormat provider = (ArchiveFormat) providers.get(i);
            String[] mimeTypes = provider.getMimeTypes();
            if(mimeTypes!=null) for (int ii = 0; ii < mimeTypes.length; ii++) {
                if(mimeTypes[ii].equals(type.getName())) {
                    return provider;
                }
            }
        }
        return null;
    }

    /**
     * Matching is exact and case-sensitive, and a null or empty extension yields null.
     */
    public static ArchiveFormat findByExtension(String ext) {
        if(StringUtils.isNotEmpty(ext)) {
            for (int i = 0; i < providers.size(); i++) {
                ArchiveFormat provider = (ArchiveFormat) providers.get(i);
                String[] exts = provider.getExtensions();
                if(exts!=null) for (int ii = 0; ii < exts.length; ii++) {
                    if(exts[ii].equals(ext)) {
                        return provider;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns each provider's MIME types as PathName objects, dropping any that contains() already
     * finds in the result.
     */
    public static List getMimeTypes() {
        Vector ret = new Vector();
        for (int i = 0; i < providers.size(); i++) {
            ArchiveFormat provider = (ArchiveFormat) providers.get(i);
            String[] mimeTypes = provider.getMimeTypes();
            if(mimeTypes!=null) for (int ii = 0; ii < mimeTypes.length; ii++) {
                PathName type = new PathName(mimeTypes[ii]);
                if(!ret.contains(type)) ret.add(type);
            }
        }
        return ret;
    }

    //- Archive input
    /**
     * Opens an archive file, choosing the format from the file extension
     */
    public static AbstractArchiveReader openArchive(File in) {
        return openArchive(in, null);
    }
    /**
     * Opens an archive file of the given type, or chooses the format from the file extension when the type is null
     */
    public static AbstractArchiveReader openArchive(File file, EntryContext type) {
        try {
            ArchiveFormat provider;
            if(type!=null) {
                provider = findByType(type);
                if(provider==null)throw new Exception("The archive type '"+type.getName()+"' is not supported");
            } else {
                String name = file.getName();
                // The extension is the text after the last dot, so "a.tar.gz" gives "gz"; a name
                // with no dot is rejected.
                int index = name.lastIndexOf('.');
                if(index==-1) throw new Exception("Cannot determine type of archive for file "+FileUtil.describePath(file));
                String ext = name.substring(index+1);
                provider = findByExtension(ext);
                if(provider==null) throw new Exception("The archive for extension '"+ext+"' is not supported");
                // The provider's first MIME type becomes the type passed to the reader.
                type = new PathName(provider.getMimeTypes()[0]);
            }
            boolean writeable = provider.canWrite();

            // The file is closed again when no reader takes it.
            RandomAccessFileStream stream = new RandomAccessFileStream(file);
            AbstractArchiveReader reader = null;
            try {
                // The third argument is 1 when the provider can write and 0 otherwise.
                reader = provider.openReader(stream,type,(writeable?1:0));
                return reader;
            } finally {
                if (reader == null) stream.close();
            }
        } catch (Throwable e) {
            // Any failure, checked or not, leaves this method unchanged and unwrapped.
            throw rethrow(e);
        }
    }

    //- Archive creation

    public static ArchiveOutput createArchive(File file, String type, int compression, Parameters config) throws ExNotAnArchive, ExInvalidParameterValue, ExParameterNotFound, ExUnexpectedParameter, IOException {
        PathName tp = new PathName(type);
        ArchiveFormat provider = findByType(tp);
        if(provider==null) throw new ExNotAnArchive(type);
        // The file is opened only after the type is known, so an unknown type leaves the file
        // untouched.
        // As in openArchive, the file is closed again when no writer takes it.
        FileOutputStream out = new FileOutputStream(file);
        ArchiveOutput writer = null;
        try {
            writer = provider.createWriter(out, tp, compression, null, config);
            return writer;
        } finally {
            if (writer == null) out.close();
        }
    }
    /**
     * Unlike the File variant, this one leaves the caller's stream open when no writer is created.
     */
    public static ArchiveOutput createArchive(OutputStream out, String type, int compression, Parameters config) throws ExNotAnArchive, ExInvalidParameterValue, ExParameterNotFound, ExUnexpectedParameter, IOException {
        PathName tp = new PathName(type);
        ArchiveFormat provider = findByType(tp);
        if(provider==null) throw new ExNotAnArchive(type);
        return provider.createWriter(out, tp, compression, null, config);
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

    /**
     * Extends Throwable directly, so callers must declare or catch it.
     */
    public static final class ExNotAnArchive extends Throwable {
        /**
         * Joins the registered type names with ", ", and gives an empty string when none are
         * registered.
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
        public ExNotAnArchive(String type) {
            super("Cannot read MIME type "+type+" as an archive. Expected one of ["+getSupportedTypes()+"]");
        }
    }
}
