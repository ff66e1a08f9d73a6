// Stand-in for the platform's log: one line per entry on System.err.
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        write("INFO", message);
    }

    public void debug(String message) {
        write("DEBUG", message);
    }

    public void warn(String message) {
        write("WARN", message);
    }

    private void write(String level, String message) {
        System.err.println(level + " " + name + ": " + message);
    }
}
