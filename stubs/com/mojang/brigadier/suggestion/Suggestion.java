// Stand-in for brigadier's Suggestion (the library is not available here): one completion text.
package com.mojang.brigadier.suggestion;

/**
 * Brigadier's also holds the replaced range and a tooltip.
 */
public record Suggestion(String text) {
}
