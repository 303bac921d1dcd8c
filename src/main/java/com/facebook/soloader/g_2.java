/*
 * Reads a file through the FileChannel of a FileInputStream, passing reads, positional reads and
 * writes straight to that channel. The constructor calls a(), so the channel is ready as soon as
 * the object exists. close shuts the stream, which also closes the channel that isOpen reports on.
 */
package com.facebook.soloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class g_2 implements f_2 {

    private File c;
    private FileInputStream o;
    private FileChannel p;

    public g_2(File file) throws IOException {
        this.c = file;
        a();
    }

    public void a() throws IOException {
        this.o = new FileInputStream(c);
        this.p = o.getChannel();
    }

    @Override
    public void close() throws IOException {
        o.close();
    }

    @Override
    public boolean isOpen() {
        return p.isOpen();
    }

    @Override
    public int o0(ByteBuffer dst, long position) throws IOException {
        return p.read(dst, position);
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        return p.read(dst);
    }

    @Override
    public int write(ByteBuffer bb) throws IOException {
        return p.write(bb);
    }
}
