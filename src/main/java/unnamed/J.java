package unnamed;

/** A type FTPSpecName.equals tests for; it carries nothing. */
public class J {
}
