/*
 * Holds the fixed list of games the app offers and looks one up by its exact site path. Each entry
 * carries a path, display name, group label, tagline, glyph and tile colour.
 */
package com.ixbevan.borough;

import android.graphics.Color;

final class GameCatalog {
    /**
     * Immutable record for one entry. The colour is parsed from a #RRGGBB string when the entry is
     * built, so a malformed string throws IllegalArgumentException while the class initialises.
     */
    static final class Game {
        final String path, name, group, detail, glyph;
        final int color;
        Game(String path, String name, String group, String detail, String glyph, String color) {
            this.path = path; this.name = name; this.group = group; this.detail = detail; this.glyph = glyph;
            this.color = Color.parseColor(color);
        }
    }

    /**
     * Array order is kept as written. Group labels are plain strings shared by several entries,
     * and some glyphs repeat, such as the ring used by Sudoku and Pulse.
     */
    static final Game[] ALL = new Game[] {
        new Game("/arcade/derby", "Wreckyard", "Together", "Bring friends. Leave dents.", "\u2692", "#EACBA2"),
        new Game("/multiplayer/carry", "Carry", "Together", "Two bakers. One wedding cake.", "\u2197", "#D6E8DF"),
        new Game("/multiplayer/sketch", "Sketch", "Together", "Draw and guess with friends.", "\u270e", "#F4DFB2"),
        new Game("/games/daily-sudoku", "Sudoku", "Daily", "A little logic, every day.", "\u25ce", "#DCE8FA"),
        new Game("/games/daily-word-game", "Wordle", "Daily", "Five letters. Six chances.", "W", "#D9EDB7"),
        new Game("/games/daily-connections", "Connections", "Daily", "Find the hidden groups.", "\u25a6", "#E9DEF6"),
        new Game("/games/daily-mini-crossword", "Crossword", "Daily", "Small crossword. Big aha.", "\u271a", "#F9DC94"),
        new Game("/games/daily-letter-hive", "Spelling", "Daily", "Make words around the centre.", "\u273f", "#F8DF9E"),
        new Game("/games/daily-word-search", "Wordsearch", "Daily", "Good things are hiding in plain sight.", "\u2315", "#DCEBEA"),
        new Game("/games/daily-make-24", "24", "Daily", "Four numbers. One perfect equation.", "24", "#F5D4C5"),
        new Game("/games/daily-memory-game", "Memory", "Daily", "Find your match. Trust your memory.", "\u25c8", "#E5DFF2"),
        new Game("/games/daily-word-ladder", "Ladder", "Daily", "A new word is just one letter away.", "\u2261", "#DAE8F8"),
        new Game("/games/daily-trivia", "Trivia", "Daily", "Five questions for a curious mind.", "?", "#F3D8DB"),
        new Game("/games/daily-lights-out", "Lights", "Daily", "Switch off the whole board.", "\u25c9", "#FAE5A4"),
        new Game("/games/daily-sliding-puzzle", "Slider", "Daily", "Make a little space.", "8", "#D4E8F1"),
        new Game("/games/daily-minesweeper", "Minesweeper", "Daily", "Read the clues. Tread carefully.", "\u2733", "#D9E9CF"),
        new Game("/arcade/slipstream", "Slipstream", "Arcade", "Drift, boost and find your fastest line.", "\u00bb", "#F3D5AD"),
        new Game("/arcade/pulse", "Pulse", "Arcade", "Steady aim. Quick hands.", "\u25ce", "#C6E5E5"),
        new Game("/arcade/stack", "Stack", "Arcade", "One more perfectly placed block.", "\u25a4", "#DDE4FA"),
        new Game("/arcade/dash", "Dash", "Arcade", "Dodge the blocks. Chase the gold.", "\u00bb", "#F7D8DF"),
        new Game("/arcade/ricochet", "Ricochet", "Arcade", "A very satisfying chain reaction.", "\u2197", "#D1EBEA")
    };

    /**
     * Linear scan with an exact, case-sensitive comparison that returns the first match. A path
     * with a trailing slash, such as /games/daily-trivia/, finds nothing and yields null, and so
     * does a null path.
     */
    static Game find(String path) {
        for (Game game : ALL) if (game.path.equals(path)) return game;
        return null;
    }
}
