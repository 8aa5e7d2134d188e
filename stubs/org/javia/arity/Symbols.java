// Stand-in for the arity library, which no registry reachable here serves: written from the
// calculator's calls alone.
package org.javia.arity;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A table of one-argument functions, built-in and defined, and an evaluator of expressions that
 * use them: numbers, + - * / ^ (right-associative), sign minus, parentheses, postfix !, π, ∞ and
 * NaN.
 */
public class Symbols {
    /**
     * Only a single parameter made of letters is read here, and `name(x,y)=...` fails to match;
     * arity's `compileWithName` also reads definitions with several comma-separated parameters.
     */
    private static final Pattern DEFINITION = Pattern.compile("([a-zA-Z]+)\\(([a-zA-Z]+)\\)=(.+)");

    private final Map<String, Definition> definitions = new HashMap<>();

    /**
     * Reads "name(parameter)=body" and checks the body, for {@link #define}.
     */
    public Definition compileWithName(String source) throws SyntaxException {
        Matcher matcher = DEFINITION.matcher(source);
        if (!matcher.matches()) {
            throw new SyntaxException("not a definition: " + source);
        }
        Definition definition = new Definition(matcher.group(1), matcher.group(2), matcher.group(3));
        new Parser(definition.body, definition.parameter, 0).parse();
        return definition;
    }

    public void define(Definition definition) {
        definitions.put(definition.name, definition);
    }

    public double eval(String expression) throws SyntaxException {
        return new Parser(expression, null, 0).parse();
    }

    public static final class Definition {
        private final String name;
        private final String parameter;
        private final String body;

        private Definition(String name, String parameter, String body) {
            this.name = name;
            this.parameter = parameter;
            this.body = body;
        }
    }

    /**
     * Recursive descent over one expression, evaluating as it reads; `parameter` names the
     * argument inside a defined function's body.
     */
    private final class Parser {
        private final String text;
        private final String parameter;
        private final double argument;
        private int pos;

        Parser(String text, String parameter, double argument) {
            this.text = text;
            this.parameter = parameter;
            this.argument = argument;
        }

        double parse() throws SyntaxException {
            double value = sum();
            if (pos < text.length()) {
                throw error("unexpected '" + text.charAt(pos) + "'");
            }
            return value;
        }

        private double sum() throws SyntaxException {
            double value = product();
            while (true) {
                if (take('+')) {
                    value += product();
                } else if (take('-')) {
                    value -= product();
                } else {
                    return value;
                }
            }
        }

        private double product() throws SyntaxException {
            double value = unary();
            while (true) {
                if (take('*')) {
                    value *= unary();
                } else if (take('/')) {
                    value /= unary();
                } else {
                    return value;
                }
            }
        }

        // A sign binds looser than ^, so -2^2 is -4, and may follow another operator.
        private double unary() throws SyntaxException {
            return take('-') ? -unary() : power();
        }

        private double power() throws SyntaxException {
            double base = postfix();
            return take('^') ? Math.pow(base, unary()) : base;
        }

        private double postfix() throws SyntaxException {
            double value = primary();
            while (take('!')) {
                value = factorial(value);
            }
            return value;
        }

        private double primary() throws SyntaxException {
            if (pos >= text.length()) {
                throw error("unexpected end");
            }
            char c = text.charAt(pos);
            if (take('(')) {
                double value = sum();
                expect(')');
                return value;
            }
            if (take('\u03C0')) {
                return Math.PI;
            }
            if (take('\u221E')) {
                return Double.POSITIVE_INFINITY;
            }
            if (isDigit(c) || c == '.') {
                return number();
            }
            if (isLetter(c)) {
                int start = pos;
                while (pos < text.length() && isLetter(text.charAt(pos))) {
                    pos++;
                }
                String name = text.substring(start, pos);
                if (take('(')) {
                    double value = sum();
                    expect(')');
                    return call(name, value);
                }
                if (name.equals(parameter)) {
                    return argument;
                }
                if (name.equals("NaN")) {
                    return Double.NaN;
                }
                throw error("unknown name " + name);
            }
            throw error("unexpected '" + c + "'");
        }

        // Digits with an optional point, at least one digit, then an optional E exponent.
        private double number() throws SyntaxException {
            int start = pos;
            int digits = skipDigits();
            if (take('.')) {
                digits += skipDigits();
            }
            if (digits == 0) {
                throw error("a number needs a digit");
            }
            if (take('E')) {
                take('-');
                if (skipDigits() == 0) {
                    throw error("an exponent needs a digit");
                }
            }
            return Double.parseDouble(text.substring(start, pos));
        }

        private double call(String name, double x) throws SyntaxException {
            Definition definition = definitions.get(name);
            if (definition != null) {
                return new Parser(definition.body, definition.parameter, x).parse();
            }
            switch (name) {
                case "sqrt": return Math.sqrt(x);
                case "log": return Math.log10(x);
                case "ln": return Math.log(x);
                case "exp": return Math.exp(x);
                case "sin": return Math.sin(x);
                case "cos": return Math.cos(x);
                case "tan": return Math.tan(x);
                case "asin": return Math.asin(x);
                case "acos": return Math.acos(x);
                case "atan": return Math.atan(x);
                case "sind": return Math.sin(Math.toRadians(x));
                case "cosd": return Math.cos(Math.toRadians(x));
                case "tand": return Math.tan(Math.toRadians(x));
                case "asind": return Math.toDegrees(Math.asin(x));
                case "acosd": return Math.toDegrees(Math.acos(x));
                case "atand": return Math.toDegrees(Math.atan(x));
                case "sinh": return Math.sinh(x);
                case "cosh": return Math.cosh(x);
                case "tanh": return Math.tanh(x);
                case "asinh": return Math.log(x + Math.sqrt(x * x + 1));
                case "acosh": return Math.log(x + Math.sqrt(x * x - 1));
                case "atanh": return Math.log((1 + x) / (1 - x)) / 2;
                default: throw error("unknown function " + name);
            }
        }

        // Whole numbers from 0 only; past 170 the product overflows.
        private double factorial(double x) {
            if (x < 0 || x != Math.floor(x)) {
                return Double.NaN;
            }
            if (x > 170) {
                return Double.POSITIVE_INFINITY;
            }
            double result = 1;
            for (int i = 2; i <= x; i++) {
                result *= i;
            }
            return result;
        }

        private int skipDigits() {
            int start = pos;
            while (pos < text.length() && isDigit(text.charAt(pos))) {
                pos++;
            }
            return pos - start;
        }

        private boolean take(char c) {
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) throws SyntaxException {
            if (!take(c)) {
                throw error("missing '" + c + "'");
            }
        }

        private SyntaxException error(String message) {
            return new SyntaxException(message + " at " + pos + " in \"" + text + "\"");
        }
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static boolean isLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }
}
