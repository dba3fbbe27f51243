// Stand-in for brigadier's ParsedArgument (the library is not available here): one parsed argument value.
package com.mojang.brigadier.context;

/**
 * Brigadier's also records the argument's range in the input.
 */
public record ParsedArgument<S, T>(T result) {
}
