/*
 * Gives 7-Zip-JBinding random access to an archive behind a content URI by opening a read-only
 * file descriptor and working on its FileChannel. The descriptor, stream and channel are opened
 * together in the constructor and closed together by close, which the owner must call after
 * extraction.
 */
package online.valvabex.module.import_progress.lib;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import net.sf.sevenzipjbinding.IInStream;
import net.sf.sevenzipjbinding.SevenZipException;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * 通过 ContentResolver 读取压缩包，可随意定位
 */
public class MyIInStream implements IInStream, Closeable {

    private final ParcelFileDescriptor descriptor;
    private final FileInputStream inputStream;
    private final FileChannel channel;

    public MyIInStream(Uri uri, Context context) throws IOException {
        // Throws FileNotFoundException, an IOException, when the URI cannot be opened for reading.
        descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
        inputStream = new FileInputStream(descriptor.getFileDescriptor());
        channel = inputStream.getChannel();
    }

    @Override
    public long seek(long offset, int seekOrigin) throws SevenZipException {
        try {
            // Turns the origin into an absolute base. Example: SEEK_END with offset -22 on a
            // 1000-byte archive moves to 978. Any origin other than SEEK_SET or SEEK_CUR is
            // treated as the end.
            long base = seekOrigin == SEEK_SET ? 0 : seekOrigin == SEEK_CUR ? channel.position() : channel.size();
            channel.position(base + offset);
            // Returns the new absolute position, as the seek contract expects.
            return channel.position();
        } catch (IOException e) {
            throw new SevenZipException("定位压缩包失败", e);
        }
    }

    @Override
    public int read(byte[] data) throws SevenZipException {
        try {
            int length = channel.read(ByteBuffer.wrap(data));
            // FileChannel.read returns -1 at end of file, and negative counts are turned into 0
            // here so the caller sees zero bytes read.
            return Math.max(length, 0);
        } catch (IOException e) {
            throw new SevenZipException("读取压缩包失败", e);
        }
    }

    @Override
    public void close() throws IOException {
        // Closes in the reverse of the order the three were opened.
        channel.close();
        inputStream.close();
        descriptor.close();
    }
}
