/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.codan.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTInitializerClause;
import org.eclipse.cdt.core.dom.ast.IASTLiteralExpression;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;

/**
 * The function calls of a C/C++ source, found by a small scanner rather than a parser: each name
 * followed by a parenthesis, with its arguments split at the top-level commas. Comments are
 * skipped; string, character and number literals are marked as literals.
 */
public class ScannedTranslationUnit implements IASTTranslationUnit {

	/** A piece of the source */
	private static class Node implements IASTExpression {
		final String text;
		final int offset;
		final int line;

		Node(String source, int start, int end) {
			this.text = source.substring(start, end);
			this.offset = start;
			this.line = (int) source.substring(0, start).chars().filter(c -> c == '\n').count() + 1;
		}

		@Override
		public String getRawSignature() {
			return text;
		}

		@Override
		public int getOffset() {
			return offset;
		}

		@Override
		public int getLineNumber() {
			return line;
		}
	}

	private static class Literal extends Node implements IASTLiteralExpression {
		Literal(String source, int start, int end) {
			super(source, start, end);
		}
	}

	private static class Call extends Node implements IASTFunctionCallExpression {
		final Node name;
		final List<IASTInitializerClause> arguments = new ArrayList<>();

		Call(String source, int start, int end, Node name) {
			super(source, start, end);
			this.name = name;
		}

		@Override
		public IASTExpression getFunctionNameExpression() {
			return name;
		}

		@Override
		public IASTInitializerClause[] getArguments() {
			return arguments.toArray(new IASTInitializerClause[0]);
		}
	}

	private final String source;
	private final List<Call> calls = new ArrayList<>();

	public ScannedTranslationUnit(String source) {
		this.source = source;
		for (int i = 0; i < source.length(); i = skip(i)) {
			if (Character.isJavaIdentifierStart(source.charAt(i)) && (i == 0 || !Character.isJavaIdentifierPart(source.charAt(i - 1)))) {
				int end = i;
				while (end < source.length() && Character.isJavaIdentifierPart(source.charAt(end))) {
					end++;
				}
				int open = end;
				while (open < source.length() && Character.isWhitespace(source.charAt(open))) {
					open++;
				}
				// Any name followed by a parenthesis counts as a call here, so if, while and a
				// function's own declaration become calls, which a CDT parse would not make call
				// expressions.
				if (open < source.length() && source.charAt(open) == '(') {
					call(i, end, open);
				}
				i = end - 1;
			}
		}
	}

	/** The index after the comment, literal or character at i */
	private int skip(int i) {
		if (source.startsWith("//", i)) {
			int end = source.indexOf('\n', i);
			return end < 0 ? source.length() : end;
		} else if (source.startsWith("/*", i)) {
			int end = source.indexOf("*/", i + 2);
			return end < 0 ? source.length() : end + 2;
		} else if (source.charAt(i) == '"' || source.charAt(i) == '\'') {
			int end = i + 1;
			while (end < source.length() && source.charAt(end) != source.charAt(i)) {
				end += source.charAt(end) == '\\' ? 2 : 1;
			}
			return Math.min(end + 1, source.length());
		}
		return i + 1;
	}

	private void call(int nameStart, int nameEnd, int open) {
		List<int[]> arguments = new ArrayList<>();
		int depth = 0;
		int argumentStart = open + 1;
		for (int i = open; i < source.length(); i = skip(i)) {
			char c = source.charAt(i);
			if (c == '(' || c == '[' || c == '{') {
				depth++;
			} else if (c == ')' || c == ']' || c == '}') {
				depth--;
			}
			if (depth == 0 || (depth == 1 && c == ',')) {
				arguments.add(new int[] { argumentStart, i });
				argumentStart = i + 1;
				if (depth == 0) {
					Call call = new Call(source, nameStart, i + 1, new Node(source, nameStart, nameEnd));
					for (int[] argument : arguments) {
						argument(call, argument[0], argument[1]);
					}
					calls.add(call);
					return;
				}
			}
		}
	}

	private void argument(Call call, int start, int end) {
		while (start < end && Character.isWhitespace(source.charAt(start))) {
			start++;
		}
		while (end > start && Character.isWhitespace(source.charAt(end - 1))) {
			end--;
		}
		if (start == end) {
			return;
		}
		String text = source.substring(start, end);
		boolean literal = text.matches("(\"([^\"\\\\]|\\\\.)*\"\\s*)+") || text.matches("'([^'\\\\]|\\\\.)+'")
				|| text.matches("[0-9][0-9a-zA-Z.+-]*");
		call.arguments.add(literal ? new Literal(source, start, end) : new Node(source, start, end));
	}

	@Override
	public boolean accept(ASTVisitor visitor) {
		// Unlike CDT's AST, where every nested expression is visited, only the found calls are
		// visited here, in source order; argument nodes are never visited themselves, though a
		// call inside an argument is also found and visited as a call.
		if (visitor.shouldVisitExpressions) {
			for (Call call : calls) {
				if (visitor.visit(call) == ASTVisitor.PROCESS_ABORT) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public String getRawSignature() {
		return source;
	}

	@Override
	public int getOffset() {
		return 0;
	}

	@Override
	public int getLineNumber() {
		return 1;
	}
}
