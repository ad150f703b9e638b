/*
 * Parses the whole stream in the constructor and keeps the levels in file order, so getLevel(i) is
 * the i-th "level" block. Rows are gathered as whitespace-split tokens until "end", and then
 * makeLevel turns them into Level arrays indexed [x][y], with x the token's column and y its row.
 * Every format or read error becomes a PongException, and its message gives the reader's current
 * line number.
 */
package nu.pelbenia.pong;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads levels from plain text: "level name" starts a level and "end" closes it; each line
 * between is a row of bricks, one token per brick: "." for none, or the hits it needs (1-9),
 * optionally followed by its bonus letter. Lines starting with '#' are comments.
 */
public class LevelLoader {
    List levels = new ArrayList();

    public LevelLoader(File file) throws IOException, PongException {
        this(new FileInputStream(file));
    }

    public LevelLoader(InputStream in) throws PongException {
        // A null stream is reported as missing level data, not as a NullPointerException.
        if (in == null)
            throw new PongException("Level data not found.");
        LineNumberReader reader = new LineNumberReader(new InputStreamReader(in));
        try {
            String name = null;
            List rows = null;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#"))
                    continue;
                // "level " opens a level only when none is open; inside a level such a line falls
                // through to the row branch and is read as bricks.
                if (line.startsWith("level ") && name == null) {
                    name = line.substring(6).trim();
                    rows = new ArrayList();
                } else if (name == null) {
                    throw error(reader, "\"level <name>\" expected");
                } else if (line.equals("end")) {
                    levels.add(makeLevel(reader, name, rows));
                    // Clearing name closes the level; rows gets a new list when the next "level"
                    // line is read.
                    name = null;
                } else {
                    // The line was trimmed, so the split yields no empty leading token.
                    String[] row = line.split("\\s+");
                    // Every row must have as many tokens as the level's first row; for example, a
                    // first row of 10 bricks and a later row of 9 is an error.
                    if (rows.size() > 0 && row.length != ((String[]) rows.get(0)).length)
                        throw error(reader, "row has " + row.length + " bricks, the level's first row "
                                + ((String[]) rows.get(0)).length);
                    rows.add(row);
                }
            }
            // Input that ends inside an open level is rejected, as is input with no level at all.
            if (name != null)
                throw error(reader, "level \"" + name + "\" has no \"end\"");
            if (levels.size() == 0)
                throw error(reader, "no levels");
        } catch (IOException e) {
            throw new PongException("Cannot read level data: " + e.getMessage());
        }
    }

    Level makeLevel(LineNumberReader reader, String name, List rows) throws PongException {
        if (rows.size() == 0)
            throw error(reader, "level \"" + name + "\" has no bricks");
        // The first row gives the width, which the row check has already enforced for every row.
        int width = ((String[]) rows.get(0)).length;
        int[][] reqHits = new int[width][rows.size()];
        Level.Bonus[][] bonuses = new Level.Bonus[width][rows.size()];
        for (int y = 0; y < rows.size(); y++) {
            String[] row = (String[]) rows.get(y);
            for (int x = 0; x < width; x++) {
                String brick = row[x];
                if (brick.equals("."))
                    continue;
                // A brick is one digit from 1 to 9 with at most one letter after it: "3W" needs 3
                // hits and hides a W bonus, "0" is bad, and "12" is read as the unknown bonus '2'.
                if (brick.length() > 2 || brick.charAt(0) < '1' || brick.charAt(0) > '9')
                    throw error(reader, "bad brick \"" + brick + "\" in level \"" + name + "\"");
                reqHits[x][y] = brick.charAt(0) - '0';
                if (brick.length() == 2) {
                    if (Level.Bonus.LETTERS.indexOf(brick.charAt(1)) == -1)
                        throw error(reader, "unknown bonus \"" + brick.charAt(1) + "\" in level \"" + name + "\"");
                    bonuses[x][y] = new Level.Bonus(brick.charAt(1));
                }
            }
        }
        return new Level(name, reqHits, bonuses);
    }

    /**
     * The line number is that of the last line read, so errors found in makeLevel point at the
     * "end" line, not at the bad row.
     */
    PongException error(LineNumberReader reader, String message) {
        return new PongException("Level data, line " + reader.getLineNumber() + ": " + message);
    }

    public int getLevelCount() {
        return levels.size();
    }

    public Level getLevel(int i) {
        return (Level) levels.get(i);
    }
}
