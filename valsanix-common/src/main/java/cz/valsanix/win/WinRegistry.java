package cz.valsanix.win;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the Windows registry through Windows' own reg.exe.
 */
public class WinRegistry {

    public static enum RegistryRoot {
        System("HKEY_LOCAL_MACHINE");

        private final String m_name;

        RegistryRoot(String name) {
            m_name = name;
        }
    }

    /**
     * Which view of the registry a 64-bit Windows shows; Default is the view of the calling process.
     */
    public static enum RegistryView {
        Default(null), Bit32("/reg:32"), Bit64("/reg:64");

        private final String m_option;

        RegistryView(String option) {
            m_option = option;
        }
    }

    /**
     * @return the string value, or null when the key or the value does not exist
     */
    public static String getStringValue(RegistryRoot root, RegistryView view, String key, String name)
            throws RegistryException {
        List<String> lines = query(root, view, key, "/v", name);
        if (lines == null) {
            return null;
        }
        for (String line : lines) {
            // "    DisplayVersion    REG_SZ    1.00"
            String[] tokens = line.trim().split("\\s{4}", 3);
            if (tokens.length == 3 && tokens[0].equalsIgnoreCase(name)) {
                return tokens[2];
            }
        }
        return null;
    }

    /**
     * @return names of the subkeys, empty when the key does not exist
     */
    public static List<String> getSubKeyNames(RegistryRoot root, RegistryView view, String key)
            throws RegistryException {
        List<String> names = new ArrayList<String>();
        List<String> lines = query(root, view, key);
        if (lines == null) {
            return names;
        }
        String prefix = (root.m_name + "\\" + key + "\\").toLowerCase();
        for (String line : lines) {
            if (line.toLowerCase().startsWith(prefix)) {
                names.add(line.substring(prefix.length()).trim());
            }
        }
        return names;
    }

    /**
     * Runs "reg query"; null when reg.exe finds no such key or value.
     */
    private static List<String> query(RegistryRoot root, RegistryView view, String key, String... args)
            throws RegistryException {
        List<String> command = new ArrayList<String>();
        command.add("reg");
        command.add("query");
        command.add(root.m_name + "\\" + key);
        for (String arg : args) {
            command.add(arg);
        }
        if (view.m_option != null) {
            command.add(view.m_option);
        }
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes());
            int exit = process.waitFor();
            if (exit == 1) {
                return null;
            }
            if (exit != 0) {
                throw new RegistryException("reg query " + key + ": " + output.trim());
            }
            return Arrays.asList(output.split("\r?\n"));
        } catch (IOException ex) {
            throw new RegistryException("reg query " + key, ex);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new RegistryException("reg query " + key, ex);
        }
    }

}
