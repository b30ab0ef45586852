package oracle.goldengate.util;

/**
 * Stand-in for GoldenGate's ConfigException, which the host supplies at run time.
 */
public class ConfigException extends RuntimeException {

    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
