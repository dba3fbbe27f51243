// Stand-in for brigadier's CommandSyntaxException (the library is not available here): a command line
// that does not parse or a command that refuses its input, with a message and where it went wrong.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    private static final int CONTEXT = 10;
    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, StringReader reader) {
        this(message, reader.getString(), reader.getCursor());
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        // Records no stack trace; brigadier records one by default.
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message, then the input up to where it failed, as "... at position N: ...text<--[HERE]". */
    @Override
    public String getMessage() {
        if (input == null || cursor < 0) return rawMessage;
        int at = Math.min(cursor, input.length());
        return rawMessage + " at position " + at + ": " + (at > CONTEXT ? "..." : "")
                + input.substring(Math.max(0, at - CONTEXT), at) + "<--[HERE]";
    }
}
