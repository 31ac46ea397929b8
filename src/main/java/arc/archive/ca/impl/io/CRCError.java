package arc.archive.ca.impl.io;

import java.io.IOException;

public class CRCError extends IOException {
    public CRCError() {
        super("CRC check failed");
    }
}
