/*
 * Stand-in for the type-inference compiler that the language server drives; that compiler is not
 * served by any registry. Instead of parsing and solving type constraints, it reads Java source as
 * tokens: it reports unbalanced brackets and unterminated literals, and gives each method written
 * without a return type the types of its return expressions by plain rules, and each parameter
 * written without a type a fresh type variable.
 */
package compiler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InferenceCompiler {

    /** A syntax error at a 1-based line and 0-based column. */
    public record SyntaxError(int line, int column, String message) {
    }

    /** A type; variable is true for a generic type variable. */
    public record InferredType(String name, boolean variable) {
    }

    /** The possible types of the untyped method or parameter whose name is at line and column. */
    public record Result(int line, int column, List<InferredType> types) {
    }

    private record Token(String text, int line, int column) {
    }

    private static final Set<String> MODIFIERS = Set.of("public", "protected", "private", "static", "final",
            "abstract", "synchronized", "native", "strictfp", "default");
    private static final Set<String> TYPE_KEYWORDS = Set.of("class", "interface", "enum", "record");
    private static final InferredType OBJECT = new InferredType("java.lang.Object", false);

    /**
     * Returns each bracket without its partner and each unterminated string or char literal.
     */
    public static List<SyntaxError> checkSyntax(String source) {
        List<SyntaxError> errors = new ArrayList<>();
        Deque<Token> open = new ArrayDeque<>();
        for (Token token : tokenize(source, errors)) {
            int kind = token.text().length() == 1 ? "([{)]}".indexOf(token.text().charAt(0)) : -1;
            if (kind >= 0 && kind < 3) {
                open.push(token);
            } else if (kind >= 3) {
                String opener = "([{".substring(kind - 3, kind - 2);
                if (open.stream().noneMatch(o -> o.text().equals(opener))) {
                    errors.add(new SyntaxError(token.line(), token.column(), "'" + token.text() + "' without opening '" + opener + "'"));
                    continue;
                }
                // openers inside this pair that were never closed
                while (!open.peek().text().equals(opener)) {
                    Token unclosed = open.pop();
                    errors.add(new SyntaxError(unclosed.line(), unclosed.column(), "'" + unclosed.text() + "' is never closed"));
                }
                open.pop();
            }
        }
        open.forEach(o -> errors.add(new SyntaxError(o.line(), o.column(), "'" + o.text() + "' is never closed")));
        errors.sort(Comparator.comparingInt(SyntaxError::line).thenComparingInt(SyntaxError::column));
        return errors;
    }

    /**
     * Reads the file and infers the types of its untyped methods and parameters, in order.
     */
    public static List<Result> infer(File file) throws IOException {
        List<Token> tokens = tokenize(Files.readString(file.toPath()), new ArrayList<>());
        List<Result> results = new ArrayList<>();
        members(tokens, 0, tokens.size(), null, results, new int[1]);
        return results;
    }

    // Walks the declarations between from and to, the body of the class className.
    private static void members(List<Token> tokens, int from, int to, String className, List<Result> results, int[] typeVariables) {
        int i = from;
        while (i < to) {
            List<Token> header = new ArrayList<>();
            while (i < to && !Set.of("{", ";", "=").contains(tokens.get(i).text())) {
                if (tokens.get(i).text().equals("@")) {
                    // annotations say nothing about types
                    i += 2;
                    if (i < to && tokens.get(i).text().equals("(")) {
                        i = close(tokens, i) + 1;
                    }
                } else {
                    header.add(tokens.get(i++));
                }
            }
            if (i < to && tokens.get(i).text().equals("=")) {
                // a field's initializer runs to its semicolon
                while (i < to && !tokens.get(i).text().equals(";")) {
                    i = "([{".contains(tokens.get(i).text()) ? close(tokens, i) + 1 : i + 1;
                }
            } else if (i < to && tokens.get(i).text().equals("{")) {
                int close = close(tokens, i);
                int keyword = -1;
                int paren = -1;
                for (int j = header.size() - 1; j >= 0; j--) {
                    keyword = TYPE_KEYWORDS.contains(header.get(j).text()) ? j : keyword;
                    paren = header.get(j).text().equals("(") ? j : paren;
                }
                if (keyword >= 0 && keyword + 1 < header.size()) {
                    members(tokens, i + 1, close, header.get(keyword + 1).text(), results, typeVariables);
                } else if (paren > 0) {
                    method(header, paren, tokens.subList(i + 1, close), className, results, typeVariables);
                }
                i = close;
            }
            i++;
        }
    }

    private static void method(List<Token> header, int paren, List<Token> body, String className, List<Result> results, int[] typeVariables) {
        Token name = header.get(paren - 1);
        List<Result> parameters = new ArrayList<>();
        Map<String, InferredType> parameterTypes = new HashMap<>();
        List<Token> parameter = new ArrayList<>();
        int close = close(header, paren);
        int depth = 0;
        for (int j = paren + 1; j <= close; j++) {
            String text = header.get(j).text();
            if (depth == 0 && (text.equals(",") || j == close)) {
                parameter.removeIf(p -> p.text().equals("final"));
                if (!parameter.isEmpty()) {
                    Token last = parameter.get(parameter.size() - 1);
                    InferredType type = parameter.size() == 1
                            ? new InferredType("T" + ++typeVariables[0], true)
                            : new InferredType(join(parameter.subList(0, parameter.size() - 1)), false);
                    parameterTypes.put(last.text(), type);
                    if (type.variable()) {
                        parameters.add(new Result(last.line(), last.column(), List.of(type)));
                    }
                }
                parameter.clear();
            } else {
                depth += "<(".contains(text) ? 1 : ">)".contains(text) ? -1 : 0;
                parameter.add(header.get(j));
            }
        }
        boolean typed = header.subList(0, paren - 1).stream().anyMatch(t -> !MODIFIERS.contains(t.text()));
        if (!typed && !name.text().equals(className)) {
            List<InferredType> types = new ArrayList<>();
            for (int j = 0; j < body.size(); j++) {
                if (!body.get(j).text().equals("return")) {
                    continue;
                }
                int end = j + 1;
                while (end < body.size() && !body.get(end).text().equals(";")) {
                    end++;
                }
                if (end > j + 1) {
                    InferredType type = typeOf(body.subList(j + 1, end), parameterTypes);
                    if (!types.contains(type)) {
                        types.add(type);
                    }
                }
            }
            if (types.isEmpty()) {
                types.add(new InferredType("void", false));
            }
            results.add(new Result(name.line(), name.column(), types));
        }
        results.addAll(parameters);
    }

    private static InferredType typeOf(List<Token> expression, Map<String, InferredType> parameterTypes) {
        String first = expression.get(0).text();
        if (expression.size() == 1) {
            if (Character.isDigit(first.charAt(0))) {
                return new InferredType(first.contains(".") ? "java.lang.Double" : "java.lang.Integer", false);
            }
            if (first.startsWith("\"") || first.startsWith("'")) {
                return new InferredType(first.startsWith("\"") ? "java.lang.String" : "java.lang.Character", false);
            }
            if (first.equals("true") || first.equals("false")) {
                return new InferredType("java.lang.Boolean", false);
            }
            return parameterTypes.getOrDefault(first, OBJECT);
        }
        int paren = expression.stream().map(Token::text).toList().indexOf("(");
        if (first.equals("new") && paren > 1 && close(expression, paren) == expression.size() - 1) {
            return new InferredType(join(expression.subList(1, paren)), false);
        }
        return OBJECT;
    }

    // Index of the bracket that closes the one at open, or the last index when none does.
    private static int close(List<Token> tokens, int open) {
        int depth = 0;
        for (int i = open; i < tokens.size(); i++) {
            String text = tokens.get(i).text();
            depth += "([{".contains(text) ? 1 : ")]}".contains(text) ? -1 : 0;
            if (depth == 0) {
                return i;
            }
        }
        return tokens.size() - 1;
    }

    // Joins tokens as written, with a space only between two words.
    private static String join(List<Token> tokens) {
        StringBuilder joined = new StringBuilder();
        for (Token token : tokens) {
            if (!joined.isEmpty() && Character.isJavaIdentifierPart(joined.charAt(joined.length() - 1))
                    && Character.isJavaIdentifierPart(token.text().charAt(0))) {
                joined.append(' ');
            }
            joined.append(token.text());
        }
        return joined.toString();
    }

    // Splits source into words, numbers, literals and single symbols; comments and whitespace are
    // dropped, unterminated literals are reported.
    private static List<Token> tokenize(String source, List<SyntaxError> errors) {
        List<Token> tokens = new ArrayList<>();
        int line = 1;
        int lineStart = 0;
        int i = 0;
        while (i < source.length()) {
            char c = source.charAt(i);
            int start = i;
            int column = i - lineStart;
            if (c == '\n') {
                line++;
                lineStart = ++i;
                continue;
            } else if (Character.isWhitespace(c)) {
                i++;
                continue;
            } else if (source.startsWith("//", i)) {
                while (i < source.length() && source.charAt(i) != '\n') {
                    i++;
                }
                continue;
            } else if (source.startsWith("/*", i)) {
                int end = source.indexOf("*/", i + 2);
                for (end = end < 0 ? source.length() : end + 2; i < end; i++) {
                    if (source.charAt(i) == '\n') {
                        line++;
                        lineStart = i + 1;
                    }
                }
                continue;
            } else if (c == '"' || c == '\'') {
                i++;
                while (i < source.length() && source.charAt(i) != c && source.charAt(i) != '\n') {
                    // an escape takes the next character, unless that ends the line
                    i += source.charAt(i) == '\\' && !source.startsWith("\\\n", i) ? 2 : 1;
                }
                if (i >= source.length() || source.charAt(i) != c) {
                    errors.add(new SyntaxError(line, column, "unterminated " + (c == '"' ? "string" : "char") + " literal"));
                    continue;
                }
                i++;
            } else if (Character.isJavaIdentifierStart(c) || Character.isDigit(c)) {
                while (i < source.length() && (Character.isJavaIdentifierPart(source.charAt(i))
                        || source.charAt(i) == '.' && Character.isDigit(c))) {
                    i++;
                }
            } else {
                i++;
            }
            tokens.add(new Token(source.substring(start, i), line, column));
        }
        return tokens;
    }
}
