/*
 * Command-line front end for an archive tool: main turns the arguments into local settings, picks
 * one action (info, list, create, extract, verify, split or convert) and calls a static helper for
 * it. The archive version comes from the file header through readFormatVersion. Version 3 archives
 * are read and written here with ArchiveArcInput and ArchiveArcOutput, while version 2 archives
 * and non-concurrent creation go to static methods of arc.archive.aar. The extraction paths share
 * resolveEntryFile to keep written files under the destination, and the console output uses
 * padRight for aligned columns. Helpers that cannot declare checked exceptions pass failures
 * through rethrow to main, which prints them and exits with status 1.
 */
package arc.archive.ca;

import app.archive.AbstractArchiveReader;
import app.archive.ArcArchiveFormat;
import app.archive.ArchiveOutput;
import app.archive.ArchiveArcInput;
import app.archive.ArchiveArcOutput;
import app.archive.ArchiveCopier;
import app.archive.ArchiveCopyUtil;
import app.archive.ArchiveStreams;
import app.archive.BigEndianReader;
import app.archive.ChunkIndex;
import app.archive.EntryCounts;
import app.archive.EntryHandle;
import app.archive.EntryPattern;
import app.archive.EntryTally;
import app.archive.FileUtil;
import app.archive.JarArchiveFormat;
import app.archive.LegacyArchiveFormat;
import app.archive.OtherArchiveFormat;
import app.archive.PathName;
import app.archive.ProductInfo;
import app.archive.RandomAccessFileStream;
import app.archive.Stopwatch;
import app.archive.StreamUtils;
import app.archive.TextPrinter;
import app.archive.ZipArchiveFormat;
import arc.archive.ArchiveRegistry;
import arc.archive.ArchiveXmlOutput;
import arc.parameter.ExInvalidParameterValue;
import arc.parameter.ExParameterNotFound;
import arc.parameter.ExUnexpectedParameter;
import arc.xml.XmlDoc;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Holds only static members and no fields, so every setting parsed in main reaches the helpers as
 * a parameter, and each helper opens and closes its own streams.
 */
public class aar {

    /**
     * Parses all arguments before doing any work, then runs exactly one action. Anything thrown
     * below is caught at the end, so helpers can throw plain exceptions. The process ends through
     * System.exit, with 0 on success and 1 on a caught failure.
     */
    public static void main(String[] args) {
        try {

            /*
             * Parse the command line arguments.
             */
            int action = -1; // NONE
            boolean verbose = false;
            // Serves two roles. On create it decides whether the writer adds CRC values. On list
            // and extract it is handed to the reader through setCrcCheck.
            boolean crcCheck = true;
            boolean nonConcurrent = false;  // Default concurrent.
            File source = null;
            File destination = null;
            String namePattern = null;
            // Used by create, split and convert; -level replaces it only after the 0 to 9 range
            // check.
            int compressionLevel = 6;
            // Zero here and in chunkSize keeps the writer's own default, because createArchive
            // calls setThreads and setBufferSize only for values above zero. -threads accepts any
            // integer, so a zero or negative value also keeps the default.
            int nbThreads = 0;  // Use default.
            int chunkSize = 0;  // Use default.
            // Stays null unless -entries is given. The null check chooses between range or pattern
            // extraction and extraction by id, and between pattern and id selection for split.
            List entries = null;
            long start = 0;
            // start and size select a window of entries by position for list and extract.
            // Long.MAX_VALUE means the window runs to the end of the archive.
            long size = Long.MAX_VALUE;
            boolean skipUnreadable = false;
            boolean runVersion = false;
            // Cleared by -ignore-toc, so list and extract walk entries in sequence instead of
            // using the table of contents.
            boolean useTOC = true;

            // Options are matched without regard to case. An option that takes a value advances i
            // itself and checks that one more argument remains, so '-level' given last fails with
            // 'Missing value for -level'. Action flags overwrite each other, so the last one given
            // wins.
            for (int i = 0; i < args.length; i++) {
                String s = args[i];

                if (s.equalsIgnoreCase("-info")) {
                    action = 1;
                } else if (s.equalsIgnoreCase("-list")) {
                    action = 2;
                } else if (s.equalsIgnoreCase("-create")) {
                    action = 3;
                } else if (s.equalsIgnoreCase("-level")) {
                    i++;
                    if (i >= args.length) {
                        throw new Exception("Missing value for -level");
                    }
                    String level = args[i];
                    try {
                        // NumberFormatException from parseInt is caught as a Throwable and
                        // replaced by the range message, so '-level x' and '-level 12' report the
                        // same error.
                        compressionLevel = Integer.parseInt(level);
                    } catch (Throwable thr) {
                        throw new Exception("Invalid level - expected an integer in the range [0,9]");
                    }
                    if (compressionLevel < 0 || compressionLevel > 9) {
                        throw new Exception("Invalid level - expected an integer in the range [0,9]");
                    }
                } else if (s.equalsIgnoreCase("-start")) {
                    i++;
                    if (i >= args.length) {
                        throw new Exception("Missing value for -start");
                    }
                    String startString = args[i];
                    try {
                        // Parsed as a long; only negative values are rejected and there is no
                        // upper bound.
                        start = Long.parseLong(startString);
                    } catch (Throwable thr) {
                        throw new Exception("Invalid start - expected an integer in the range [0 ..]");
                    }
                    if (start < 0) {
                        throw new Exception("Invalid start - expected an integer in the range [0 ..]");
                    }
                } else if (s.equalsIgnoreCase("-size")) {
                    i++;
                    if (i >= args.length) {
                        throw new Exception("Missing value for -size");
                    }
                    String sizeString = args[i];
                    try {
                        // Zero passes this check; the list and extract helpers receive the value
                        // unchanged.
                        size = Long.parseLong(sizeString);
                    } catch (Throwable thr) {
                        throw new Exception("Invalid size - expected an integer in the range [0 ..]");
                    }
                    if (size < 0) {
                        throw new Exception("Invalid size - expected an integer in the range [0 ..]");
                    }
                } else if (s.equalsIgnoreCase("-extract")) {
                    action = 4;
                } else if (s.equalsIgnoreCase("-split")) {
                    action = 6;
                    // Split, like convert, calls into ArchiveCopyUtil and ArchiveCopier, and the
                    // formats are registered at the moment the flag is seen.
                    registerArchiveTypes();
                } else if (s.equalsIgnoreCase("-verify")) {
                    action = 5;
                } else if (s.equalsIgnoreCase("-convert")) {
                    action = 7;
                    // The archive formats are registered as soon as -convert is seen, before any
                    // later arguments are parsed.
                    registerArchiveTypes();
                } else if (s.equalsIgnoreCase("-help")) {
                    // -help acts at the point it is reached. Earlier arguments are already parsed,
                    // so '-x -help' fails on the unknown option, while '-help -x' prints the usage
                    // and exits with status 0 without looking at -x.
                    printBanner();
                    System.exit(0);
                } else if (s.equalsIgnoreCase("-version")) {
                    runVersion = true;
                    // -version prints the product information but still lets parsing continue. It
                    // exits with status 0 only when no action is given.
                    printVersions();
                } else if (s.equalsIgnoreCase("-nonconcurrent")) {
                    // Only create reads this flag: writeArchive then switches to the creation
                    // method in arc.archive.aar.
                    nonConcurrent = true;
                } else if (s.equalsIgnoreCase("-no-crc")) {
                    crcCheck = false;
                } else if (s.equalsIgnoreCase("-skip-unreadable")) {
                    // Read only by create, where an unreadable file or directory is counted as
                    // skipped instead of raising an error.
                    skipUnreadable = true;
                } else if (s.equalsIgnoreCase("-ignore-toc")) {
                    useTOC = false;
                } else if (s.equalsIgnoreCase("-v")) {
                    verbose = true;
                } else if (s.equalsIgnoreCase("-verbose")) {
                    verbose = true;
                } else if (s.equalsIgnoreCase("-entries")) {
                    i++;
                    if (i >= args.length) {
                        throw new Exception("Missing value for -entries");
                    }
                    String entryListText = args[i];
                    // StringTokenizer drops empty tokens, so '1,,3' yields ids 1 and 3. A later
                    // -entries replaces the whole list rather than adding to it.
                    StringTokenizer st = new StringTokenizer(entryListText, ",");
                    entries = new ArrayList(st.countTokens());
                    while (st.hasMoreTokens()) {
                        String id = st.nextToken();
                        long entryId;
                        try {
                            // parseInt limits ids to the int range. The value is widened to long
                            // and autoboxed to Long when added, which is the type extractById
                            // casts each element back to.
                            entryId = Integer.parseInt(id);
                        } catch (Throwable thr) {
                            throw new Exception("Invalid entry - expected an integer in the range [1 ..]");
                        }
                        if (entryId < 1) {
                            throw new Exception("Invalid entry - expected an integer in the range [1 ..]");
                        }
                        entries.add(entryId);
                    }
                } else if (s.equalsIgnoreCase("-threads")) {
                    i++;
                    if (i >= args.length) {
                        throw new Exception("Missing value for -threads");
                    }
                    String ntString = args[i];
                    try {
                        // No range check is made here; values of zero or below fall back to the
                        // writer default in createArchive.
                        nbThreads = Integer.parseInt(ntString);
                    } catch (Throwable thr) {
                        throw new Exception("Invalid threads - expected an integer");
                    }
                } else if (s.equalsIgnoreCase("-chunk-size")) {
                    i++;
                    if (i >= args.length) {
                        throw new Exception("Missing value for -chunk-size");
                    }
                    String chunkSizeString = args[i];
                    try {
                        // The value is in kilobytes: '-chunk-size 64' gives 64 * 1024 = 65536
                        // bytes. The exception thrown for values below 1 is caught by the catch
                        // below and replaced by the same message.
                        int chunkSizeK = Integer.parseInt(chunkSizeString);
                        if (chunkSizeK < 1) {
                            throw new Exception("Invalid chunk-size - expected an integer in the range [1 ..]");
                        }
                        chunkSize = chunkSizeK * 1024;
                    } catch (Throwable thr) {
                        throw new Exception("Invalid chunk-size - expected an integer in the range [1 ..]");
                    }
                } else if (s.equalsIgnoreCase("-pattern")) {
                    i++;
                    if (i >= args.length) {
                        throw new Exception("Missing value for -pattern");
                    }
                    // Kept as raw text; it becomes an EntryPattern only on the extract and split
                    // paths.
                    namePattern = args[i];
                } else if (s.startsWith("-")) {
                    throw new Exception("Unknown option: " + s);
                } else {
                    // Positional arguments fill source first and destination second, and a third
                    // raises an error. For V3 extraction the destination may be left out and then
                    // defaults to the working directory.
                    if (source == null) {
                        source = new File(args[i]);
                    } else if (destination == null) {
                        destination = new File(args[i]);
                    } else {
                        throw new Exception("Unexpected argument: " + args[i]);
                    }
                }
            }

            /*
             * Validate arguments.
             */
            if (action == -1) {
                if (runVersion) {
                    System.exit(0);
                } else {
                    throw new Exception("Missing action argument: please specify the type of action to perform.");
                }
            }

            // Each case matches a number set by an action flag. The action helpers pick the V2 or
            // V3 code path themselves from the file header.
            switch (action) {
                case 1: // Info.
                    // Info makes no existence check: a missing or unreadable file gets version 0
                    // from readFormatVersion, and showInfo then prints nothing.
                    showInfo(source);
                    break;
                case 2: // List.
                    if (!FileUtil.exists(source)) {
                        throw new Exception("File not found: " + source.getAbsolutePath());
                    }
                    listArchive(source, start, size, crcCheck, verbose, useTOC);
                    break;
                case 3: // Create.
                    writeArchive(source, destination, compressionLevel, nbThreads, chunkSize,
                            verbose, nonConcurrent, crcCheck, skipUnreadable);
                    break;
                case 4: // Extract.
                    if (!source.exists()) {
                        throw new Exception("File not found: " + source.getAbsolutePath());
                    }
                    // With -entries present, -pattern, -start and -size are not passed on, and
                    // extraction goes by the listed ids alone.
                    if (entries == null) {
                        extractArchive(source, destination, start, size, nbThreads, crcCheck, verbose,
                                namePattern, useTOC);
                    } else {
                        extractListedEntries(source, destination, nbThreads, crcCheck, verbose, entries,
                                useTOC);
                    }
                    break;
                case 5: // Verify.
                    if (!FileUtil.exists(source)) {
                        throw new Exception("File not found: " + source.getAbsolutePath());
                    }
                    verifyArchive(source, verbose);
                    break;
                case 6: // Split.
                    if (!source.exists()) {
                        throw new Exception("File not found: " + source.getAbsolutePath());
                    }
                    if (entries == null) {
                        // Split copies the selected entries into a new archive at destination with
                        // the chosen compression level. Entries are selected by name pattern, or
                        // by the -entries list when one was given.
                        ArchiveCopyUtil.copyEntries(source, destination,
                                compressionLevel, new EntryPattern(namePattern));
                    } else {
                        ArchiveCopyUtil.copyEntries(source, destination, compressionLevel, entries);
                    }
                    break;
                case 7: // Convert.
                    if (!source.exists()) {
                        throw new Exception("File not found: " + source.getAbsolutePath());
                    }
                    convertArchive(source, destination, compressionLevel, nbThreads, chunkSize, crcCheck, verbose);
                    break;
            }
        } catch (Throwable thr) {
            System.out.println();
            System.out.println("Error: " + thr.getMessage());
            System.out.println("Cause:");
            thr.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    /**
     * Registers five formats with ArchiveRegistry in a fixed order. Only the -split and -convert
     * flags call it.
     */
    public static void registerArchiveTypes() {
        ArchiveRegistry.register(new ArcArchiveFormat());
        ArchiveRegistry.register(new JarArchiveFormat());
        ArchiveRegistry.register(new OtherArchiveFormat());
        ArchiveRegistry.register(new LegacyArchiveFormat());
        ArchiveRegistry.register(new ZipArchiveFormat());
    }

    /**
     * ArchiveArcInput instances use their own verify. Other readers are checked only by walking
     * every entry to the end, which surfaces read errors. Any failure exits the process with
     * status 1 after the source is closed.
     */
    public static void verifyArchive(File file, boolean verbose)
            throws IOException {
        // ArchiveStreams.openArchive picks the reader type from the opened stream. The instanceof
        // test below separates the V3 reader from all others.
        RandomAccessFileStream source = new RandomAccessFileStream(file);
        try {
            AbstractArchiveReader reader = ArchiveStreams.openArchive(source);
            try {
                if (reader instanceof ArchiveArcInput) {
                    ArchiveArcInput arcReader = (ArchiveArcInput) reader;
                    arcReader.verify(verbose);
                } else {
                    EntryHandle entry;
                    // Entry numbers in the verbose output start at 1, the same numbering that
                    // -entries uses.
                    long entryNumber = 1;
                    entry = reader.next();
                    while (entry != null) {
                        if (verbose) {
                            System.out.println(
                                    "[" + entryNumber + "]: " + entry.getName() + ", size=" + entry.getSize() + ": OK");
                        }
                        entryNumber++;
                        entry = reader.next();
                    }
                    // Printed only after every entry was read without an exception. The
                    // ArchiveArcInput path leaves its reporting to verify.
                    System.out.println("No Errors Detected");
                }
            } catch (Throwable thr) {
                System.err.println("AAR: verify: error: " + thr.getMessage());
                // System.exit does not return normally, so control never reaches the finally that
                // closes source; the process ends here with status 1.
                System.exit(1);
            }
        } finally {
            source.close();
        }
    }

    public static void showInfo(File archive)
            throws XmlDoc.ExParseError, IOException, ParserConfigurationException, SAXException {

        // Version 3 is read here with ArchiveArcInput and version 2 goes to arc.archive.aar. Any
        // other value, including the 0 returned for an unreadable or unrecognised file, prints
        // nothing.
        int archiveVersion = readFormatVersion(archive);
        if (archiveVersion == 3) {
            ArchiveArcInput reader;
            // The reader is closed in the finally block even when printing fails.
            reader = new ArchiveArcInput(new RandomAccessFileStream(archive));
            try {
                printInfo(reader);
            } finally {
                reader.close();
            }
        } else if (archiveVersion == 2) { // V2 Archive
            arc.archive.aar.printArchiveInfo(archive);
        }
    }

    private static void printInfo(ArchiveArcInput reader)
            throws XmlDoc.ExParseError, IOException, ParserConfigurationException, SAXException {
        System.out.println("AAR:");
        System.out.println("  Version:           " + reader.getVersion());
        System.out.println("  Created:           " + reader.getCreated());
        System.out.println("  CRC Used:          " + reader.isCrcUsed());
        System.out.println("  TOC:               " + reader.isRandomAccess());
        // countEntries(false) returns -1 when the count is unknown. The same test also guards the
        // size line, so an unknown count prints 'unknown' for both lines.
        long nbEntries = reader.countEntries(false);
        if (nbEntries == -1) {
            System.out.println("  Nb. Entries:       unknown");
        } else {
            System.out.println("  Nb. Entries:       " + nbEntries);
        }
        long archiveSize = reader.getUncompressedSize();
        if (nbEntries == -1) {
            System.out.println("  Uncompressed Size: unknown");
        } else {
            System.out.println("  Uncompressed Size: " + arc.archive.aar.formatSizeWithUnit(archiveSize));
        }

        // getMeta serves only as the presence check; the printed text comes from getXml through a
        // TextPrinter.
        if (reader.getMeta() != null) {
            System.out.println();
            System.out.println("Meta:");
            TextPrinter textPrinter = new TextPrinter(System.out);
            textPrinter.print(reader.getXml());
        }
    }

    public static void listArchive(
            File archive,
            long start,
            long size,
            boolean crcCheck,
            boolean verbose,
            boolean useTOC
    ) throws XmlDoc.ExParseError, IOException, ParserConfigurationException, SAXException {

        // Same version dispatch as showInfo: 3 lists here with the start, size, CRC and TOC
        // settings, 2 lists through arc.archive.aar with none of them, and any other value prints
        // nothing.
        int archiveVersion = readFormatVersion(archive);
        if (archiveVersion == 3) {
            printListing(archive, start, size, crcCheck, verbose, useTOC);
        } else if (archiveVersion == 2) {
            arc.archive.aar.listArchive(archive);
        }
    }

    public static void writeArchive(
            File archive,
            File path,
            int compressionLevel,
            int nbThreads,
            int chunkSize,
            boolean verbose,
            boolean nonConcurrent,
            boolean crcCheck,
            boolean skipUnreadable
    ) throws IOException {
        // The non-concurrent path takes only the compression level and the verbose flag. Thread
        // count, chunk size, CRC and skip settings apply only to the concurrent writer below.
        if (nonConcurrent) {
            arc.archive.aar.createArchive(archive, path, compressionLevel, verbose);
        } else {
            createArchive(
                    archive,
                    path,
                    compressionLevel,
                    nbThreads,
                    chunkSize,
                    verbose,
                    crcCheck,
                    skipUnreadable);
        }
    }

    public static void convertArchive(
            File archive,
            File path,
            int compressionLevel,
            int nbThreads,
            int chunkSize,
            boolean crcCheck,
            boolean verbose
    ) throws ArchiveRegistry.ExNotAnArchive, ArchiveXmlOutput.ExInvalidType, ExInvalidParameterValue, ExParameterNotFound, ExUnexpectedParameter, IOException {
        // Public entry point for main; the work is done in the private runConversion.
        runConversion(
                archive,
                path,
                compressionLevel,
                nbThreads,
                chunkSize,
                crcCheck,
                verbose);
    }

    public static void extractArchive(File archive, File path,
                                      long start, long size, int nbThreads, boolean crcCheck, boolean verbose, String namePattern, boolean useTOC)
            throws IOException {
        // For V3 a name pattern takes precedence, and start and size are then not used. V2
        // receives start and size but not the pattern, thread or CRC settings.
        int version = readFormatVersion(archive);

        if (version == 3) {  // V3 Archive
            if (namePattern == null) {
                extractFiles(archive, path, start, size, nbThreads, crcCheck, verbose, useTOC);
            } else {
                extractMatchingEntries(archive, path, namePattern, nbThreads, crcCheck, verbose);
            }
        } else if (version == 2) { // V2 Archive
            arc.archive.aar.extractArchive(archive, start, size, path, verbose);
        }
    }

    public static void extractListedEntries(File archive, File path, int nbThreads, boolean crcCheck, boolean verbose, List entries, boolean useTOC)
            throws IOException {
        // The null branch extracts everything from entry 0 with no size limit, although main calls
        // this method only with a list. For a V2 archive the list is not passed on and the whole
        // archive is extracted.
        int version = readFormatVersion(archive);

        if (version == 3) {
            if (entries == null) {
                extractFiles(archive, path, 0, Long.MAX_VALUE, nbThreads, crcCheck, verbose, useTOC);
            } else {
                extractEntriesFromList(archive, path, entries, nbThreads, crcCheck, verbose);
            }
        } else if (version == 2) {
            arc.archive.aar.extractArchive(archive, 0, Long.MAX_VALUE, path, verbose);
        }
    }

    public static void createArchive(
            File archive,
            File path,
            int compressionLevel,
            int nbThreads,
            int chunkSize,
            boolean verbose,
            boolean crcUsed,
            boolean skipUnreadable
    ) throws IOException {

        // Timing is reported only in verbose mode, after finish.
        Stopwatch stopwatch = new Stopwatch();
        stopwatch.start();

        // FileOutputStream creates or truncates the archive file before any source is read. It is
        // closed in the finally even if adding entries fails.
        OutputStream out = new FileOutputStream(archive);
        try {

            ArchiveArcOutput writer = new ArchiveArcOutput(out, compressionLevel, null, crcUsed);
            if (chunkSize > 0) {
                writer.setBufferSize(chunkSize);
            }
            if (nbThreads > 0) {
                writer.setThreads(nbThreads);
            }
            EntryCounts counts;
            // A single file becomes one entry named by its own name, because baseText is null. Its
            // counts are built directly: 0 directories, 1 file, 0 or 1 skipped, and its length.
            if (path.isFile()) {
                int skipped = 0;
                if (!addFile(writer, null, path, verbose, skipUnreadable)) {
                    skipped = 1;
                }
                counts = new EntryCounts(0, 1, skipped, FileUtil.length(path));
            } else {
                // For a directory its absolute path is the base that addFile strips, so entry
                // names are relative to the given directory and do not include its own name.
                counts = addDirectory(writer, path.getAbsolutePath(), path, verbose, skipUnreadable);
            }
            // finish runs before the stream is closed. When adding entries throws, finish is not
            // reached and only the stream is closed.
            writer.finish();

            if (verbose) {
                System.out.println("Elapsed: " + stopwatch.elapsed());
                System.out.println("Statistics: ");
                System.out.println("   Directories: " + counts.getDirectories());
                System.out.println("   Files: " + counts.getFiles());
                System.out.println("   Skipped: " + counts.getSkipped());
                System.out.println("   Total: " + arc.archive.aar.formatSizeWithUnit(counts.getTotalSize()) + " [" + counts.getTotalSize() + " byte(s)]");
            }
        } finally {
            out.close();
        }
    }

    /**
     * Walks the tree depth first and returns counts summed over the subtree. Only files are
     * written to the output; directories are counted but produce no entry, so an empty directory
     * leaves nothing in the archive. The directory passed in is not counted itself: for root/a/b,
     * b returns 0 directories, a returns 1 and root returns 2.
     */
    private static EntryCounts addDirectory(
            ArchiveOutput output,
            String baseText,
            File path,
            boolean verbose,
            boolean skipUnreadable
    ) {
        EntryCounts result;
        try {
            long directories = 0;
            long files = 0;
            long skipped = 0;
            long totalBytes = 0;
            if (path.canRead()) {
                // A null listing is treated as an empty directory and adds nothing.
                File[] list = FileUtil.listFiles(path);
                if (list != null) {
                    for (int i = 0; i < list.length; i++) {
                        File file = list[i];
                        if (file.isDirectory()) {
                            EntryCounts dirCounts = addDirectory(output, baseText, file, verbose, skipUnreadable);
                            directories += dirCounts.getDirectories();
                            files += dirCounts.getFiles();
                            skipped += dirCounts.getSkipped();
                            totalBytes += dirCounts.getTotalSize();
                            directories++;
                        } else {
                            // Skipped files still add to files and totalBytes, so the totals
                            // reflect what was found, not only what was written.
                            if (!addFile(output, baseText, file, verbose, skipUnreadable)) {
                                skipped++;
                            }
                            files++;
                            totalBytes += FileUtil.length(file);
                        }
                    }
                }
            } else {
                // An unreadable directory counts as one skipped item, and none of its contents are
                // visited.
                if (skipUnreadable) {
                    skipped = 1;
                } else {
                    throw new Exception("Cannot read directory (permissions?): " + path.getAbsolutePath());
                }
            }
            result = new EntryCounts(directories, files, skipped, totalBytes);
        } catch (Throwable thr) {
            // rethrow lets checked exceptions from putFile, and the Exception thrown above, leave
            // this method unchanged although it declares none.
            throw rethrow(thr);
        }
        return result;
    }

    private static boolean addFile(
            ArchiveOutput output,
            String baseText,
            File path,
            boolean verbose,
            boolean skipUnreadable
    ) {
        boolean result;
        try {
            String absolutePath = path.getAbsolutePath();
            String name;
            if (baseText == null) {
                name = path.getName();
            } else {
                // The +1 skips the separator after the base: base '/data/src' and file
                // '/data/src/x/y.txt' give 'x/y.txt'. The name keeps the platform separator.
                name = absolutePath.substring(baseText.length() + 1);
            }
            if (path.canRead()) {
                if (verbose) {
                    System.out.println(" Adding '" + name + "' [" + arc.archive.aar.formatSizeWithUnit(FileUtil.length(path)) + "] ...");
                }
                // Entries are written in the order FileUtil.listFiles returns them within each
                // directory.
                output.putFile(null, name, path);
                result = true;
            } else if (skipUnreadable) {
                if (verbose) {
                    System.out.println(" Skipped (cannot read) '" + name + "' [" + arc.archive.aar.formatSizeWithUnit(FileUtil.length(path)) + "] ...");
                }
                result = false;
            } else {
                throw new Exception("Cannot read file (permissions?): " + path.getAbsolutePath());
            }
        } catch (Throwable thr) {
            throw rethrow(thr);
        }
        return result;
    }

    private static void printSummary(ArchiveArcInput arcReader, boolean verbose) {
        // The creation date shows day, abbreviated month, year, time and zone offset. Every caller
        // in this class passes verbose as true.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss Z");
        System.out.println("AAR:");
        System.out.println("  Version:     " + arcReader.getVersion());
        System.out.println("  Created:     " + dateFormat.format(arcReader.getCreated()));
        System.out.println("  CRC:         " + arcReader.isCrcUsed());
        if (verbose) {
            // The entry count and uncompressed size come from the chunk index and are shown only
            // when the reader has one.
            ChunkIndex index = arcReader.getChunkIndex();
            if (index != null) {
                System.out.println("  Files:       " + index.getEntryCount());
                System.out.println("  Size:        " + index.getTotalSize() + " [Uncompressed]");
            }
        }
        if (arcReader.getMeta() != null) {
            System.out.println("  Meta:        " + arcReader.getMeta());
        }
    }

    private static void printTotals(long totalFiles, long totalBytes) {
        System.out.println();
        System.out.print(totalFiles + " file(s)");
        // The byte figure is left out when the total is 0, including runs where no entry reported
        // a positive size.
        if (totalBytes > 0) {
            System.out.print(", " + arc.archive.aar.formatSizeWithUnit(totalBytes) + " [" + totalBytes + " byte(s)]");
        }
        System.out.println();
    }

    public static void extractFiles(
            File archive,
            File path,
            long start,
            long size,
            int nbThreads,
            boolean crcCheck,
            boolean verbose,
            boolean useTOC
    ) throws IOException {
        // Without a destination, files are written under the current working directory.
        if (path == null) {
            path = new File(System.getProperty("user.dir"));
        }

        Stopwatch stopwatch = new Stopwatch();
        stopwatch.start();

        long nbFiles = 0;
        long totalBytes = 0;
        RandomAccessFileStream source = new RandomAccessFileStream(archive);
        try {
            ArchiveArcInput reader = new ArchiveArcInput(source, false);
            try {
                reader.setCrcCheck(crcCheck);
                reader.setTocEnabled(useTOC);
                if (verbose) {
                    printSummary(reader, true);
                    System.out.println();
                    System.out.println("Extracting:");
                }
                // Skip to the start position; stops early if the archive runs out of entries.
                long skip;
                // After the loop, skip is 0 only if start entries were consumed. Start 3 on a
                // two-entry archive leaves skip at 1, so nothing is extracted.
                for (skip = start; skip > 0 && reader.readNextEntry(false) != null; skip--) {
                }
                if (skip == 0) {
                    // nbEntries counts every entry read, directories included: size 5 over two
                    // directories and three files writes three files.
                    long nbEntries = size;
                    EntryHandle entry = reader.readNextEntry(false);
                    while (entry != null) {
                        // Directory entries produce no output of their own; the paths they hold
                        // are created as parent directories of files.
                        if (!entry.isDirectory()) {
                            String fileName = entry.getName();
                            long bytes = entry.getSize();
                            if (verbose) {
                                String line = padRight(
                                        "  ",
                                        arc.archive.aar.formatNumber(bytes),
                                        8);
                                line = padRight(line, arc.archive.aar.unitName(bytes), 10);
                                line += fileName + " ...";
                                System.out.print(line);
                            }
                            // resolveEntryFile rejects names that resolve outside path before any
                            // file is created.
                            File outputFile = resolveEntryFile(path, fileName);
                            FileUtil.ensureDir(outputFile.getParentFile());
                            OutputStream out = new FileOutputStream(outputFile);
                            try {
                                StreamUtils.copyAll(entry.getData(), out);
                                nbFiles++;
                                // Only positive sizes are summed, so an entry reporting zero or a
                                // negative size adds nothing to the total.
                                if (bytes > 0) {
                                    totalBytes += bytes;
                                }
                            } finally {
                                out.close();
                            }
                            if (verbose) {
                                System.out.println();
                            }
                        }
                        --nbEntries;
                        if (nbEntries == 0) {
                            break;
                        }
                        entry = reader.readNextEntry(false);
                    }
                }
            } finally {
                reader.close();
            }
        } finally {
            source.close();
        }
        if (verbose) {
            printTotals(nbFiles, totalBytes);

            System.out.println("Elapsed: " + stopwatch.elapsed());
        }
    }

    private static void runConversion(
            File archive,
            File path,
            int compressionLevel,
            int nbThreads,
            int chunkSize,
            boolean crcCheck,
            boolean verbose
    ) throws ArchiveRegistry.ExNotAnArchive, ArchiveXmlOutput.ExInvalidType, ExInvalidParameterValue, ExParameterNotFound, ExUnexpectedParameter, IOException {
        Stopwatch stopwatch = new Stopwatch();
        stopwatch.start();

        // The whole conversion is one ArchiveCopier call. The PathName names the output type, and
        // compressionLevel is the only writer setting passed on.
        ArchiveCopier.copyArchive(archive, new FileOutputStream(path), new PathName("application/arc-archive"), compressionLevel);

        if (verbose) {
            System.out.println("Elapsed: " + stopwatch.elapsed());
        }
    }

    public static void extractMatchingEntries(
            File archive,
            File path,
            String namePattern,
            int nbThreads,
            boolean crcCheck,
            boolean verbose
    ) throws IOException {
        if (path == null) {
            path = new File(System.getProperty("user.dir"));
        }

        Stopwatch stopwatch = new Stopwatch();
        stopwatch.start();

        // The pattern is built before the archive is opened, so a pattern rejected by EntryPattern
        // fails before any file is touched.
        EntryPattern pattern = new EntryPattern(namePattern);
        RandomAccessFileStream source = new RandomAccessFileStream(archive);
        try {
            ArchiveArcInput reader = new ArchiveArcInput(source, false);
            try {
                reader.setCrcCheck(crcCheck);
                // Matches are collected before the verbose summary prints. extractById casts each
                // element to Long and treats it as a 1-based id, so the returned list has to hold
                // such values.
                List matches = ArchiveCopyUtil.collectMatches(reader, pattern);
                if (verbose) {
                    printSummary(reader, true);
                    System.out.println();
                    System.out.println("Extracting:");
                }
                extractById(reader, matches, path, verbose);
            } finally {
                reader.close();
            }
        } finally {
            source.close();
        }
        if (verbose) {
            System.out.println("Elapsed: " + stopwatch.elapsed());
        }
    }

    public static void extractEntriesFromList(
            File archive,
            File path,
            List entries,
            int nbThreads,
            boolean crcCheck,
            boolean verbose
    ) throws IOException {
        if (path == null) {
            path = new File(System.getProperty("user.dir"));
        }

        Stopwatch stopwatch = new Stopwatch();
        stopwatch.start();

        RandomAccessFileStream source = new RandomAccessFileStream(archive);
        try {
            ArchiveArcInput reader = new ArchiveArcInput(source, false);
            try {
                reader.setCrcCheck(crcCheck);
                if (verbose) {
                    printSummary(reader, true);
                    System.out.println();
                    System.out.println("Extracting:");
                }
                // The -entries list already holds 1-based Long ids, and entries are extracted in
                // the order they were given.
                extractById(reader, entries, path, verbose);
            } finally {
                reader.close();
            }
        } finally {
            source.close();
        }
        if (verbose) {
            System.out.println("Elapsed: " + stopwatch.elapsed());
        }
    }

    /**
     * Looks up each id with getEntry(id - 1), so '-entries 34' reads zero-based entry 33.
     * Directories are passed by. An id with no entry stops the run with 'Entry not found' and
     * leaves the files already written in place. A repeated id extracts the same file again,
     * overwriting it.
     */
    private static void extractById(AbstractArchiveReader reader, List entries, File path, boolean verbose) {
        try {
            long nbFiles = 0;
            long totalBytes = 0;
            Iterator iterator = entries.iterator();
            while (iterator.hasNext()) {
                long id = (Long) iterator.next();
                EntryHandle entry = reader.getEntry(id - 1);
                // Directory entries are passed by, as extractFiles does; only files are written.
                if (entry != null && entry.isDirectory()) {
                    continue;
                }
                if (entry != null) {
                    String fileName = entry.getName();
                    long bytes = entry.getSize();
                    if (verbose) {
                        String line = padRight("  ", arc.archive.aar.formatNumber(bytes), 8);
                        line = padRight(line, arc.archive.aar.unitName(bytes), 10);
                        line += fileName + " ...";
                        System.out.print(line);
                    }
                    File outputFile = resolveEntryFile(path, fileName);
                    FileUtil.ensureDir(outputFile.getParentFile());
                    OutputStream out = new FileOutputStream(outputFile);
                    try {
                        StreamUtils.copyAll(entry.getData(), out);
                        nbFiles++;
                        if (bytes > 0) {
                            totalBytes += bytes;
                        }
                    } finally {
                        out.close();
                    }
                    if (verbose) {
                        System.out.println();
                    }
                } else {
                    throw new Exception("Entry not found: " + id);
                }
            }

            if (verbose) {
                printTotals(nbFiles, totalBytes);
            }
        } catch (Throwable thr) {
            throw rethrow(thr);
        }
    }

    /**
     * Prints a header, then either block tallies through the table of contents or one line per
     * entry read in sequence, followed by the totals. start and size are consumed as the loop
     * runs.
     */
    public static void printListing(
            File archive,
            long start,
            long size,
            boolean crcCheck,
            boolean verbose,
            boolean useTOC
    ) throws IOException {
        ArchiveArcInput reader = new ArchiveArcInput(new RandomAccessFileStream(archive));
        try {
            reader.setCrcCheck(crcCheck);
            reader.setTocEnabled(useTOC);
            if (verbose) {
                printSummary(reader, true);
                System.out.println();
            }
            // The header widths match the per-entry lines: 7 columns for the id, 32 for the type,
            // and 18 for size and unit (8 + 10).
            String line = padRight("", "ID", 7);
            line = padRight(line, "MIME Type", 32);
            line = padRight(line, "Size", 18);
            line += "File";
            System.out.println(line);
            System.out.println();
            long nbFiles = 0;
            long totalBytes = 0;
            while (size > 0) {
                // Entries are handled in blocks of at most 1000: size 2500 gives blocks of 1000,
                // 1000 and 500.
                int chunkSize = 1000;
                if (size <= chunkSize) {
                    chunkSize = (int) size;
                }
                // With a table of contents, one forEachEntry call covers the whole block; a short
                // block means the archive has no more entries.
                if (useTOC && reader.isRandomAccess()) {
                    // EntryTally accumulates the entry count and byte size for the block, and
                    // those figures feed the totals printed at the end.
                    EntryTally tally = new EntryTally();
                    reader.forEachEntry(tally, start, chunkSize);
                    nbFiles += tally.getCount();
                    totalBytes += tally.getSize();
                    // A block with fewer than chunkSize entries ends the loop. Otherwise start
                    // advances by chunkSize at the bottom of the loop for the next block.
                    size = (tally.getCount() < chunkSize) ? 0 : size - chunkSize;
                } else {
                    // i keeps the original start, so ids are 1-based positions: start 5 prints the
                    // first line with id 6.
                    long i = start;
                    // Entries before start are read and discarded. Running out of entries sets
                    // size to 0, so nothing is listed.
                    while (start > 0) {
                        if (reader.next() == null) {
                            size = 0;
                            break;
                        }
                        start--;
                    }
                    // This loop runs until size is used up, not just one block, so the sequential
                    // path lists all requested entries in one outer pass. The subtraction
                    // afterwards takes size to zero or below and ends the outer loop.
                    for (; size > 0; size--) {
                        EntryHandle entry = reader.next();
                        if (entry == null) {
                            size = 0;
                            break;
                        }
                        i++;
                        String fileName = entry.getName();
                        long bytes = entry.getSize();
                        // The entry's comment field fills the MIME Type column; a null comment
                        // prints blank.
                        String type = entry.getComment();
                        line = padRight("", Long.toString(i), 7);
                        line = padRight(line, type == null ? "" : type, 32);
                        line = padRight(line, arc.archive.aar.formatNumber(bytes), 8);
                        line = padRight(line, arc.archive.aar.unitName(bytes), 10);
                        line += fileName;
                        System.out.println(line);
                        nbFiles++;
                        if (bytes > 0) totalBytes += bytes;
                    }
                    size = size - chunkSize;
                }

                start += chunkSize;
            }

            printTotals(nbFiles, totalBytes);

            System.out.println();
        } finally {
            reader.close();
        }
    }

    /**
     * Compares canonical paths, so '..' parts and symbolic links are resolved before the test.
     * With base /out, the name '../etc/x' resolves to /etc/x, which lacks the '/out/' prefix and
     * is rejected. Adding the separator keeps a sibling such as /outside from passing as inside
     * /out.
     */
    private static File resolveEntryFile(File base, String name) throws IOException {
        File file = new File(base, name);
        String basePath = new File(base, "").getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
            throw new IOException("Entry is outside of the destination directory: " + name);
        }
        return file;
    }

    /**
     * Appends extra and one space, then pads with spaces to text length plus lengthField.
     * padRight("", "ID", 7) gives 'ID' and five spaces. Extra text that is too long still gets its
     * single space, so the following columns shift right.
     */
    private static String padRight(String text, String extra, int lengthField) {
        int length = text.length();
        if (extra == null) {
            extra = "";
        }
        String result = text + extra + " ";
        while (result.length() < (length + lengthField)) {
            result = result + " ";
        }
        return result;
    }

    /**
     * Returns the version only when the header's first long matches the magic value. A missing
     * file, a file too short for the header, any read error or a failed close gives 0.
     */
    private static int readFormatVersion(File archive) {
        FileInputStream in = null;
        long magic;
        int version;
        try {
            in = new FileInputStream(archive);
            DataInputStream dataIn = new DataInputStream(in);
            // The header is a long followed by an int, both read in big-endian order.
            magic = BigEndianReader.readLong(dataIn);
            version = BigEndianReader.readInt(dataIn);
        } catch (Throwable thr) {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException exn) {
                return 0;
            }
            return 0;
        }
        try {
            in.close();
        } catch (IOException exn) {
            return 0;
        }

        // Magic number identifying an AAR archive.
        if (magic == 132623518077183L) {
            // Any version number is returned as read; callers act only on 2 and 3.
            return version;
        }
        return 0;
    }

    private static void printVersions() {
        // Each product key is padded to 32 columns and followed by its value.
        ProductInfo info = ProductInfo.getInstance();
        Iterator keys = info.getKeys().iterator();
        while (keys.hasNext()) {
            String line = "";
            String key = (String) keys.next();
            String value = info.getValue(key);
            line = padRight(line, key, 32);
            line += value;
            System.out.println(line);
        }
    }

    private static void printBanner() {
        System.out.println("AAR");
        System.out.println();
        System.out.println("  AAR is a high perforamnce archive utility for Corvana format archives (AAR).");
        System.out.println("  AAR format archives are capable of storing an up to 2^63 (almost unlimited) files");
        System.out.println("  with a total size limited only by the host operating system. The maximum size for");
        System.out.println("  any file within the archive is 2^63 bytes (8 exabytes).");
        System.out.println();
        System.out.println("  Archive support: [V2, V3]");
        System.out.println();

        printUsage();
    }

    /**
     * Help text only; main parses the flags on its own, so renaming or adding an option there does
     * not change this text.
     */
    private static void printUsage() {
        System.out.println("Usage:");
        System.out.println();
        System.out.println("  java -jar aar.jar <action> [options] < archive> <src/destination>");
        System.out.println();
        System.out.println("  <action> is one of:");

        System.out.println("    -convert          Converts an arbitrary archive to a V3 (concurrent) AAR.");
        System.out.println("    -create           Create an archive from the given source file or directory.");
        System.out.println("    -extract          Extract files.");
        System.out.println("    -info             Display information about the archive (version) etc.");
        System.out.println("    -list             List the contents of the archive.");
        System.out.println("    -split            Copy files from source archive to new archive.");
        System.out.println("    -verify           Checks the consistency of the archive.");
        System.out.println();
        System.out.println("  Options (general):");

        System.out.println("    -entries          List of comma separated entry identifiers (e.g. 1,34,45) for extract and split operations.");
        System.out.println("    -help             Display information about the tool and this usage information and exit.");
        System.out.println("    -no-crc           Disables generation of a CRC value for each entry packet in the archive.");
        System.out.println("    -start            Start ordinal position in the range [0 ..] for extract and list. Defaults to 0.");
        System.out.println("    -size             The number of entries to extract or list");
        System.out.println("    -threads          Number of threads to use, value in the range [1,999]. Defaults to one thread per core,");
        System.out.println("                      with a maximum of 8");
        System.out.println("    -v                Verbose.");
        System.out.println("    -version          Display the version of this tool.");

        System.out.println();
        System.out.println("  Options (create):");

        System.out.println("    -chunk-size       When creating an archive, the maximum size of packet, value in KB in the range [1 ..]");
        System.out.println("                      Defaults to 64 KB");
        System.out.println("    -level            Compression level (if action is '-create'), value in the range [0,9]. Defaults to 6");
        System.out.println("    -skip-unreadable  If a file/directory cannot be read, then continue without generating an error.");
        System.out.println();
        System.out.println("  Options (extract):");

        System.out.println("    -pattern          File name pattern (regular expression) to use when extracting and splitting.");
        System.out.println("                      If pattern is specified, 'start' and 'size' will be ignored if pattern specified.");
        System.out.println();
        System.out.println("  Options (recovery):");

        System.out.println();
        System.out.println("    For corrupted archives the following options may be useful:");
        System.out.println();

        System.out.println("    -ignore-toc       If there are table of contents errors (e.g. file has been truncated before TOC could");
        System.out.println("                      be created) then this option will ignore the TOC for list and extract actions, enabling");
        System.out.println("                      retrieval of data.");
        System.out.println();
    }

    /**
     * Public access to padRight for column alignment.
     */
    public static String padColumn(
            String prefix,
            String text,
            int length
    ) {
        return padRight(prefix, text, length);
    }

    // Rethrows any throwable without having to declare checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
