/*
 * Writes the first segment of a .E01 image file in the working folder. The constructor fixes the
 * file name and seeds one segment. Open creates the folder and file and wraps a stream in a
 * channel, Write serializes segment zero into the stream, and Close releases both. Write needs a
 * prior successful Open, because readiness depends only on the channel being set.
 */
package talvodor.Encase;

import Common.AtolaLogger;
import Common.CommonConstants;
import Common.Helper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;

public class EncaseFile {
    private static final String FILE_PATH = CommonConstants.WORKING_FOLDER + "/";

    private final String fileName;
    private WritableByteChannel byteChannel;
    private OutputStream stream;
    protected ArrayList<SegmentFile> __SegmentFiles;

    public EncaseFile(String name) {
        if (name == null)
            throw new IllegalArgumentException("name");

        // For example, "case1" becomes "case1.E01".
        this.fileName = name + ".E01";
        this.__SegmentFiles = new ArrayList<>();
        // Write reads index 0, so this list must never be empty.
        this.__SegmentFiles.add(new SegmentFile());
    }

    private void CheckWritingReadiness() {
        if (!this.IsReadyForWriting())
            throw new UnsupportedOperationException("Encase file is not ready for writing");
    }

    public boolean IsReadyForWriting() {
        return byteChannel != null;
    }

    public void Open() {
        if (this.IsReadyForWriting())
            return;

        byteChannel = null;

        Helper.CreateDirectoryIfNotExists(FILE_PATH);
        File file = new File(FILE_PATH + fileName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException ex) {
                AtolaLogger.Write(ex);
            }
        }

        try {
            // FileOutputStream truncates an existing file, so reopening overwrites earlier output;
            // if this fails, the error is only logged and the object stays unready.
            stream = new FileOutputStream(file);
            byteChannel = Channels.newChannel(stream);
        } catch (FileNotFoundException ex) {
            AtolaLogger.Write(ex);
        }
    }

    public void Close() {
        if (!this.IsReadyForWriting())
            return;

        try {
            byteChannel.close();
            stream.close();
            // The fields are cleared only if both closes succeed, so after an exception the object
            // still reports ready.
            byteChannel = null;
            stream = null;
        } catch (IOException ex) {
            AtolaLogger.Write(ex);
        }
    }

    protected void Write() throws IOException {
        CheckWritingReadiness();

        byte[] bytes = __SegmentFiles.get(0).Serialize();
        try {
            stream.write(bytes, 0, bytes.length);
        } catch (IOException ex) {
            AtolaLogger.WriteError(ex);
            // Unlike Open and Close, Write rethrows the error after logging it, so callers see the
            // failure.
            throw ex;
        }
    }
}
