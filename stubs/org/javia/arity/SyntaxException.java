// Stand-in for the arity library, which no registry reachable here serves: written from the
// calculator's calls alone.
package org.javia.arity;

/**
 * Thrown for an expression or a definition that cannot be read; the message says what was wrong.
 */
public class SyntaxException extends Exception {
    public SyntaxException(String message) {
        super(message);
    }
}
