package nu.pelbenia.pong;

/**
 * One level: for each brick, the hits it needs (0 where there is none) and its bonus, if any.
 * Both arrays are indexed [x][y].
 */
class Level {
    /**
     * A bonus hidden in a brick, named by its letter.
     */
    static class Bonus {
        /** W wider paddle, L extra life, P 1000 points. */
        static final String LETTERS = "WLP";
        /**
         * One of LETTERS; LevelLoader rejects any other letter.
         */
        char letter;

        Bonus(char letter) {
            this.letter = letter;
        }
    }

    String name;
    /**
     * x runs along a row and y down the rows. Two rows of three bricks give int[3][2], so length
     * is the row width.
     */
    int[][] reqHits;
    Bonus[][] bonuses;

    Level(String name, int[][] reqHits, Bonus[][] bonuses) {
        this.name = name;
        this.reqHits = reqHits;
        this.bonuses = bonuses;
    }
}
