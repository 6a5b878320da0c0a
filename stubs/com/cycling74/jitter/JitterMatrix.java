// Stand-in for JitterMatrix of Jitter's Java API (jitter.jar), which only Max ships.
// A matrix of planecount values (type char: 0-255) for each of its dimx x dimy cells,
// kept by a unique name as Jitter keeps its matrices; it is written to and read from
// a file in a small format of its own: type, planecount, dimx, dimy, then the cells.
package com.cycling74.jitter;

import com.cycling74.max.MaxObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class JitterMatrix {
    private static final Map<String, WeakReference<JitterMatrix>> named = new HashMap<>();
    private static int count = 0;

    private final String name;
    private int planecount, dimx, dimy;
    private String type;
    private byte[] cells;

    public JitterMatrix() {
        this(0, "char", 0, 0);
    }

    public JitterMatrix(int planecount, String type, int dimx, int dimy) {
        this.planecount = planecount;
        this.type = type;
        this.dimx = dimx;
        this.dimy = dimy;
        cells = new byte[planecount * dimx * dimy];
        name = "u" + (++count);
        named.put(name, new WeakReference<>(this));
    }

    public String getName() {
        return name;
    }

    public int getPlanecount() {
        return planecount;
    }

    // sets every cell to these plane values
    public void setall(int[] values) {
        for (int i = 0; i < cells.length; i++) cells[i] = (byte) values[i % planecount];
    }

    public void frommatrix(String name) {
        JitterMatrix source = find(name);
        if (source == null) MaxObject.error("jit.matrix: no matrix named " + name);
        else frommatrix(source);
    }

    public void frommatrix(JitterMatrix source) {
        planecount = source.planecount;
        type = source.type;
        dimx = source.dimx;
        dimy = source.dimy;
        cells = source.cells.clone();
    }

    // takes the message write with a file path
    public void send(String message, String path) {
        // Only write is understood here; Max's jit.matrix also answers messages such as read and
        // clear.
        if (!message.equals("write")) {
            MaxObject.error("jit.matrix: doesn't understand " + message);
            return;
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(path))) {
            out.writeUTF(type);
            out.writeInt(planecount);
            out.writeInt(dimx);
            out.writeInt(dimy);
            out.write(cells);
        } catch (IOException e) {
            MaxObject.error("jit.matrix: can't write " + path);
        }
    }

    public void read(String path) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            String t = in.readUTF();
            int p = in.readInt(), x = in.readInt(), y = in.readInt();
            byte[] c = new byte[p * x * y];
            in.readFully(c);
            type = t;
            planecount = p;
            dimx = x;
            dimy = y;
            cells = c;
        } catch (IOException e) {
            MaxObject.error("jit.matrix: can't read " + path);
        }
    }

    // the plane values at cell 0 0 of the matrix of that name, as a printed outlet shows them
    public static String cellText(String name) {
        JitterMatrix m = find(name);
        if (m == null || m.cells.length == 0) return "(empty)";
        StringBuilder text = new StringBuilder("cell 0 0:");
        for (int p = 0; p < m.planecount; p++) text.append(' ').append(m.cells[p] & 0xFF);
        return text.toString();
    }

    private static JitterMatrix find(String name) {
        WeakReference<JitterMatrix> ref = named.get(name);
        return ref == null ? null : ref.get();
    }
}
