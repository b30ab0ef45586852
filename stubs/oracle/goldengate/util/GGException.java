package oracle.goldengate.util;

/**
 * Stand-in for GoldenGate's GGException, which the host supplies at run time.
 */
public class GGException extends RuntimeException {

    public GGException(String message) {
        super(message);
    }
}
