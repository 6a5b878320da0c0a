// Stand-in for Max's mxj object: creates a Java external from its class name and int
// arguments, as [mxj D4_med_matrix 720 360] does, then sends it the messages typed on
// standard input, one a line. "setall A R G B" stands for an upstream jit.matrix.
import com.cycling74.jitter.JitterMatrix;
import com.cycling74.max.MaxObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public class mxj {

    public static void main(String[] args) throws Exception {
        Class<?>[] types = new Class<?>[args.length - 1];
        Object[] values = new Object[args.length - 1];
        Arrays.fill(types, int.class);
        // Only integer arguments are taken here, any other throws NumberFormatException, while
        // Max's mxj also passes float and symbol arguments.
        for (int i = 1; i < args.length; i++) values[i - 1] = Integer.parseInt(args[i]);
        Object object = Class.forName(args[0]).getConstructor(types).newInstance(values);
        JitterMatrix source = new JitterMatrix(4, "char", (int) values[0], (int) values[1]);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty()) continue;
            String[] atoms = Arrays.copyOfRange(words, 1, words.length);
            if (words[0].equals("setall")) {
                if (atoms.length != 4 || !Arrays.stream(atoms).allMatch(a -> a.matches("\\d+"))) {
                    MaxObject.error("mxj: setall takes four plane values");
                    continue;
                }
                source.setall(Arrays.stream(atoms).mapToInt(Integer::parseInt).toArray());
                atoms = new String[] { source.getName() };
                words[0] = "jit_matrix";
            }
            if (!send(object, words[0], atoms, true) && !send(object, words[0], atoms, false))
                MaxObject.error("mxj: no method takes " + line.trim());
        }
    }

    // calls the object's method of that name whose parameters take the atoms; a bare
    // message reaches a method of one String as "", and an integer reaches a float
    // parameter only when no method takes it as int or long
    private static boolean send(Object object, String name, String[] atoms, boolean exact) {
        for (Method m : object.getClass().getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            String[] given = atoms.length == 0 && types.length == 1 ? new String[] { "" } : atoms;
            if (!m.getName().equals(name) || types.length != given.length) continue;
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length && values != null; i++) {
                values[i] = convert(given[i], types[i], exact);
                if (values[i] == null) values = null;
            }
            if (values == null) continue;
            try {
                m.invoke(object, values);
            } catch (InvocationTargetException | IllegalAccessException e) {
                MaxObject.error("mxj: " + name + ": " + (e.getCause() != null ? e.getCause() : e));
            }
            return true;
        }
        return false;
    }

    private static Object convert(String atom, Class<?> type, boolean exact) {
        boolean integer = atom.matches("-?\\d+");
        boolean number = atom.matches("-?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
        if (type == String.class) return number ? null : atom;
        if (type == int.class && integer) return Integer.parseInt(atom);
        if (type == long.class && integer) return Long.parseLong(atom);
        if (type == float.class && number && !(exact && integer)) return Float.parseFloat(atom);
        return null;
    }
}
