package cz.valsanix.jwmi;

/**
 * Reads Windows Management Instrumentation through Windows' own command line.
 */
public class jWMI {

    /**
     * Runs a WQL query.
     * 
     * @param wql
     *            query, e.g. "Select Version from Win32_OperatingSystem"
     * @param field
     *            property to read
     * @return the field of the first object found, or null when there is none
     * @throws Exception
     *             when the query can't be run
     */
    public static String getWMIValue(String wql, String field) throws Exception {
        Process process = new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-Command",
                "Get-CimInstance -Query '" + wql.replace("'", "''") + "' | Select-Object -First 1 -ExpandProperty '"
                        + field.replace("'", "''") + "'").redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes()).trim();
        if (process.waitFor() != 0) {
            throw new Exception("WMI query failed: " + wql + ": " + output);
        }
        return output.isEmpty() ? null : output.split("\r?\n")[0].trim();
    }
}
