// Stand-in for brigadier's ParseResults (the library is not available here): a parsed command line,
// the context built so far and where parsing stopped.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import javax.annotation.Nullable;

public class ParseResults<S> {
    private final CommandContextBuilder<S> context;
    private final StringReader reader;
    /**
     * One error here; brigadier maps errors by node.
     */
    @Nullable
    private final CommandSyntaxException error;

    public ParseResults(CommandContextBuilder<S> context, StringReader reader, @Nullable CommandSyntaxException error) {
        this.context = context;
        this.reader = reader;
        this.error = error;
    }

    public CommandContextBuilder<S> getContext() {
        return context;
    }

    public StringReader getReader() {
        return reader;
    }

    /** Why parsing stopped before the end, if it did. */
    @Nullable
    public CommandSyntaxException getError() {
        return error;
    }
}
