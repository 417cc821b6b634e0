/*
 * Generates every binary resource into the directory named by the first argument, in the order
 * main calls the writers: level tables with their bundles and area files, sprites, the language
 * list, the two locales, the fonts, then the loose images. All writers share the static dir field,
 * which main sets before any of them runs, and most open their file through open. Records are
 * big-endian DataOutputStream values, and images pass through png and then image, so each is a PNG
 * led by a flags byte and a short length. Areas are parsed from the AREAS text grids. Locale files
 * are built section by section in memory, so that each section can be led by its byte length.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

// Writes the game's resource files in the layouts their readers read:
//   java tools/MakeResources.java src/main/resources
// Art is a blank placeholder of the size the code needs; the glyph atlas is drawn from a plain font; text is real.
public class MakeResources {

    /**
     * Null until main sets it, so open and raw work only after that.
     */
    static File dir;

    /**
     * Follows A-Z and a-z in the font atlas and is also written as each font's character string,
     * so its order fixes the order of the glyph regions after the letters; it holds 39 characters.
     */
    static final String CHARSET = "0123456789.,:;!?-'/()&%+=_*#@<>\"\u00e4\u00f6\u00fc\u00c4\u00d6\u00dc\u00df";

    // messages, indexed as the code reads them; the label arrays, the Help pages and the About text
    static final String[] EN = {
        "English", "Exit", "Help", "About", "Quit", "Back", "", "Effects", "Off", "Yes",
        "No", "Quit the level?", "Select", "", "Resume", "Version", "Loading...", "Menu", "Settings", "Language",
        "", "", "Effects", "", "", "Portal", "Open the portal?", "Map", "Press 5 to start the level", "",
        "Custom game", "Quick start", "OK", "High score", "Exit the game?", "Points", "Restart", "Enable sound?", "", "Total",
        "Start a new game? Your progress will be lost.", "", "Play", "", "", "", "", "", "", "",
        "", "", "World", "Skip", "", "Submit score", "Submit your score?", "Music", "Effects", "Sound",
        "", "", "", "", "Press OK to submit it", "", "", "Score"};
    /**
     * Seven arrays, the first being the messages themselves; writeLocale writes all seven in this
     * order, so their position in the file follows this order.
     */
    static final String[][] EN_LABELS = {
        EN,
        {"Find the exit", "Break the blocks", "Watch out for enemies"},
        {"Lives", "Time"},
        {"", "New game", "Continue", "Game over! Try again?"},
        {"", "You are number", "in the ranking", "No ranking this time", "trophy", "Bonuses", "", "Kills - moves",
            "Level cleared!", "You finished all levels!", "", "", "Level failed. Try again!", "Level"},
        {"Players", "Time", "Rounds", "Difficulty", "Easy", "Normal", "Hard"},
        {"Controls", "", "How to play"}};
    /**
     * Two Help pages, each written as one string array; empty strings are written as empty
     * entries, not skipped.
     */
    static final String[][] EN_HELP = {
        {"Menus", "Up and down choose an item.", "5 or the middle key takes it.", "The left soft key confirms.",
            "The right soft key goes back.", "Left and right change a setting.", "", "In a level",
            "Arrow keys or 2, 4, 6, 8 move the player.", "5 or the middle key is the action key.",
            "The right soft key pauses the game.", "", "Help", "Left and right turn the pages of a help text.",
            "Codes", "# then digits then * types a code."},
        {"The world map", "Each level is a marker on the map.", "Left and right move over the open levels.",
            "5 starts the chosen level.", "", "A level", "Walls and blocks stop you.", "Some blocks break and hide bonuses.",
            "Collect bonuses for points.", "Enemies and hazards kill on touch.", "Arrow tiles push you along.", "",
            "Clearing a level opens the next one.", "Your progress and high score are saved."}};
    static final String[] EN_ABOUT = {"Bomberman 3D", "A maze game in three dimensions."};

    /**
     * Kept index-aligned with EN, with the same length and the same blank slots, since both are
     * written the same way and a message is found by its position.
     */
    static final String[] DE = {
        "Deutsch", "Beenden", "Hilfe", "Info", "Verlassen", "Zur\u00fcck", "", "Effekte", "Aus", "Ja",
        "Nein", "Level verlassen?", "W\u00e4hlen", "", "Weiter", "Version", "L\u00e4dt...", "Men\u00fc", "Optionen", "Sprache",
        "", "", "Effekte", "", "", "Portal", "Portal \u00f6ffnen?", "Karte", "5 startet das Level", "",
        "Eigenes Spiel", "Schnellstart", "OK", "Bestwert", "Spiel beenden?", "Punkte", "Neustart", "Ton einschalten?", "", "Gesamt",
        "Neues Spiel? Der Fortschritt geht verloren.", "", "Spielen", "", "", "", "", "", "", "",
        "", "", "Welt", "\u00dcberspringen", "", "Wert senden", "Bestwert senden?", "Musik", "Effekte", "Ton",
        "", "", "", "", "OK sendet den Wert", "", "", "Punkte"};
    /**
     * Same shape as EN_LABELS, array for array, for the same reason.
     */
    static final String[][] DE_LABELS = {
        DE,
        {"Finde den Ausgang", "Zerst\u00f6re die Bl\u00f6cke", "Vorsicht vor Gegnern"},
        {"Leben", "Zeit"},
        {"", "Neues Spiel", "Weiterspielen", "Spiel vorbei! Nochmal?"},
        {"", "Du bist Nummer", "der Rangliste", "Diesmal kein Rang", "Pokal", "Boni", "", "Siege - Z\u00fcge",
            "Level geschafft!", "Alle Level geschafft!", "", "", "Level verloren. Nochmal!", "Level"},
        {"Spieler", "Zeit", "Runden", "Schwierigkeit", "Leicht", "Normal", "Schwer"},
        {"Steuerung", "", "Spielregeln"}};
    static final String[][] DE_HELP = {
        {"Men\u00fcs", "Hoch und runter w\u00e4hlen.", "5 oder die Mitteltaste nimmt.", "Die linke Softtaste best\u00e4tigt.",
            "Die rechte Softtaste geht zur\u00fcck.", "Links und rechts \u00e4ndern Werte.", "", "Im Level",
            "Pfeile oder 2, 4, 6, 8 bewegen.", "5 oder die Mitteltaste handelt.",
            "Die rechte Softtaste pausiert.", "", "Hilfe", "Links und rechts bl\u00e4ttern um.",
            "Codes", "# dann Ziffern dann * gibt einen Code ein."},
        {"Die Weltkarte", "Jedes Level ist ein Zeichen auf der Karte.", "Links und rechts w\u00e4hlen offene Level.",
            "5 startet das Level.", "", "Ein Level", "W\u00e4nde und Bl\u00f6cke halten dich auf.",
            "Manche Bl\u00f6cke brechen und verbergen Boni.", "Boni bringen Punkte.", "Gegner und Fallen t\u00f6ten.",
            "Pfeilfelder schieben dich.", "", "Ein geschafftes Level \u00f6ffnet das n\u00e4chste.",
            "Fortschritt und Bestwert bleiben gespeichert."}};
    static final String[] DE_ABOUT = {"Bomberman 3D", "Ein Labyrinthspiel in drei Dimensionen."};

    public static void main(String[] args) throws IOException {
        // With no argument this throws ArrayIndexOutOfBoundsException before anything is written.
        dir = new File(args[0]);
        // The result is not checked; if the directory cannot be made, the first FileOutputStream
        // throws FileNotFoundException.
        dir.mkdirs();
        // Also writes the texture and model bundles and one area file per entry of AREAS.
        writeLevelTables();
        writeSprites();
        writeLanguages();
        writeLocale("en", EN_LABELS, EN_HELP, EN_ABOUT);
        writeLocale("de", DE_LABELS, DE_HELP, DE_ABOUT);
        writeFont();
        // Three prefixed images back to back with no count before them: white 120x60, blue 16x8,
        // light grey 120x60.
        DataOutputStream lm = open("lm");
        image(lm, png(blank(120, 60, 0xFFFFFF)));
        image(lm, png(blank(16, 8, 0x3030A0)));
        image(lm, png(blank(120, 60, 0xE0E0E0)));
        lm.close();
        // The remaining files are bare PNGs written by raw, without the flags byte and length that
        // image adds.
        raw("splash", png(blank(176, 60, 0x203060)));
        raw("lp__en", png(label("English", 80, 16)));
        raw("lp__de", png(label("Deutsch", 80, 16)));
        raw("lpok", png(label("OK", 24, 14)));
    }

    // /l: the key codes of MicroEmulator's default device, images, sounds and the level tables
    static void writeLevelTables() throws IOException {
        DataOutputStream o = open("l");
        o.writeShort(1);
        // 0 left soft, 1 right soft, 3 fire, 7-10 up/down/left/right, 11 confirm, 12 pause, 13 pause too, 14 zero
        o.write(new byte[]{-6, -7, 0, -5, 0, 0, 0, -1, -2, -3, -4, -6, -7, -8, 48});
        o.writeByte(0);
        // Parallel to colors, 18 entries each; the count byte written next comes from sizes, so an
        // added image needs an entry in both.
        int[][] sizes = {{32, 8}, {176, 24}, {16, 16}, {8, 8}, {8, 8}, {27, 3}, {27, 3}, {27, 3}, {8, 8}, {32, 32},
            {8, 8}, {8, 8}, {8, 8}, {8, 8}, {8, 8}, {32, 32}, {16, 4}, {24, 12}};
        int[] colors = {0xFFFFFF, 0x203060, 0xFFFFFF, 0, 0, 0x101840, 0x101840, 0x401010, 0, 0x306030,
            0, 0, 0, 0, 0, 0xE0C000, 0xE0C000, 0xC00000};
        o.writeByte(sizes.length);
        for (int i = 0; i < sizes.length; i++) {
            image(o, png(blank(sizes[i][0], sizes[i][1], colors[i])));
        }
        // one tone, played as sound 0
        o.writeShort(1);
        o.writeByte(5);
        o.writeByte(72);
        o.writeShort(150);
        o.writeByte(60);
        o.writeShort(1);
        o.writeByte(0);
        o.writeShort(0);
        // GameScreen.loadLevelData: tile records (id, region), cube records (id, region, variant), model records
        // (id, model), the level records of 58 bytes (0 tile texture, 1 and 0x26 background textures), the levels
        // of the world map (stages: the area of each; map position; icon)
        o.writeByte(0);
        o.writeByte(0);
        o.writeShort(1);
        // Passing -1 leaves out the variant byte, giving a 10-byte tile record; the two cube
        // records below pass 0 and 1 and take 11 bytes.
        record(o, FLOOR, 0, 0, 15, 15, -1);
        o.writeShort(2);
        record(o, SOLID, 16, 0, 31, 15, 0);
        record(o, BREAKABLE, 32, 0, 47, 15, 1);
        // Two model records, each a short id and a byte.
        o.writeShort(2);
        o.writeShort(PILLAR);
        o.writeByte(0);
        o.writeShort(STATUE);
        o.writeByte(1);
        // The level records, the map entries and the a0, a1, ... files all follow AREAS.length, so
        // adding an area adds one of each.
        int levels = AREAS.length;
        o.writeShort(levels);
        for (int i = 0; i < levels; i++) {
            byte[] level = new byte[58];
            level[0] = 0;
            level[1] = 1;
            level[0x26] = 1;
            o.write(level);
        }
        o.writeShort(levels);
        for (int i = 0; i < levels; i++) {
            o.writeShort(1);
            // Worked values for the map position: i = 0 gives (40, 2*110 - 80 = 140), i = 1 gives
            // (120, 2*130 - 80 = 180) and i = 2 gives (200, 140), so the markers alternate between
            // two heights.
            o.writeShort(40 + 80 * i);
            o.writeShort(2 * (110 + 20 * (i % 2)) - 80);
            o.writeByte(i % 4);
            o.writeByte(i);
        }
        o.writeShort(0);
        for (int i = 0; i < 17; i++) {
            o.writeShort(0);
        }
        short[] decorations = {20, 60, 0, 120, 160, 1, 230, 70, 2};
        // The count written is the number of triples, 9 / 3 = 3, and all nine shorts follow it.
        o.writeShort(decorations.length / 3);
        for (int i = 0; i < decorations.length; i++) {
            o.writeShort(decorations[i]);
        }
        o.writeShort(1);
        o.write(new byte[4]);
        o.writeShort(0);
        o.writeShort(0);
        o.writeShort(0);
        o.writeShort(0);
        o.writeShort(16);
        o.writeShort(16);
        o.writeShort(16);
        o.writeShort(16);
        // sprite texture: the player's faces, sides, tops and its death
        anims(o, 13, 0);
        o.writeShort(1);
        anims(o, 5, 16);
        // the three enemy kinds: four directions and a death each
        for (int k = 0; k < 3; k++) {
            o.writeShort(0);
            o.writeByte(0);
            // Only the third kind, k = 2, carries a second short and byte before its animations.
            if (k == 2) {
                o.writeShort(0);
                o.writeByte(0);
            }
            // The rows start at y = 32, 48 and 64 for k = 0, 1 and 2; five animations fill one row
            // of four and put one in the next row.
            anims(o, 5, 32 + 16 * k);
        }
        // idle, shadow, the overlay's walk
        anims(o, 3, 80);
        o.writeShort(1);
        // the arrow tiles, in the level texture
        anim(o, 48, 16);
        o.writeShort(0);
        // the hazard tiles, in the level texture; the sprite shape
        anim(o, 64, 16);
        anim(o, 80, 16);
        anim(o, 96, 16);
        anims(o, 1, 96);
        // the bonuses, in the sprite texture
        for (int i = 0; i < 13; i++) {
            o.writeShort(16 * (i % 8));
            o.writeShort(112 - 16 * (i / 8));
            o.writeShort(16);
            o.writeShort(16);
        }
        o.writeShort(0);
        o.close();
        // Runs after /l is closed; the bundles and areas go to files of their own.
        writeBundles();
        for (int i = 0; i < AREAS.length; i++) {
            writeArea(i, AREAS[i]);
        }
    }

    /**
     * Writes the id and the rectangle corners as shorts, then the variant byte only when variant
     * is not negative, so one helper serves records with and without it.
     */
    static void record(DataOutputStream o, int id, int x0, int y0, int x1, int y1, int variant) throws IOException {
        o.writeShort(id);
        o.writeShort(x0);
        o.writeShort(y0);
        o.writeShort(x1);
        o.writeShort(y1);
        if (variant >= 0) {
            o.writeByte(variant);
        }
    }

    /**
     * Tile ids shared by the level tables and the area grids; writeArea stores each as a single
     * byte, so they must fit in one.
     */
    static final int FLOOR = 40;
    static final int SOLID = 41;
    static final int BREAKABLE = 42;
    static final int PILLAR = 43;
    static final int STATUE = 44;

    // The areas: # solid cube, B breakable cube (a digit after the map hides bonus N in it), . floor,
    // < > v ^ arrow tiles, x y z hazard tiles, M N model tiles, P the player (facing right),
    // 2 3 4 bots, S slider, O Q overlays (each facing left)
    static final String[][] AREAS = {
        {"###########",
         "#P..B...B.#",
         "#.#B#.#.#.#",
         "#..B..2...#",
         "#.#.#M#.#.#",
         "#...B..>..#",
         "#.#.#.#.#.#",
         "#..x....3.#",
         "###########",
         "bonus 4 1 0", "bonus 3 2 1", "bonus 8 1 2"},
        {"#############",
         "#P...B.....4#",
         "#.#.#.#B#.#.#",
         "#..S..>..<..#",
         "#.#B#.#.#.#.#",
         "#....v..^...#",
         "#.#.#N#.#.#.#",
         "#.B.....y..B#",
         "#############",
         "bonus 5 1 3", "bonus 7 2 4", "bonus 3 4 5", "bonus 2 7 6", "bonus 11 7 7"},
        {"#############",
         "#P....B....O#",
         "#.#.#.#.#.#.#",
         "#..B..z..B..#",
         "#.#M#.#.#.#.#",
         "#....Q...B..#",
         "#.#.#.#B#.#.#",
         "#.x.....B...#",
         "#############",
         "bonus 6 1 8", "bonus 3 3 9", "bonus 9 3 10", "bonus 9 5 11", "bonus 7 6 12", "bonus 8 7 13",
         "deco 5 7 0 1", "deco 10 7 1 2"}};

    // An area as Background2 reads it: the grid of tile ids and flags, the player's start, the entities,
    // the bonuses hidden in cubes, the decorations
    static void writeArea(int index, String[] area) throws IOException {
        // The loop stops at the first line starting with bonus or deco, so h counts the grid rows;
        // an area without such a line runs off the end and throws ArrayIndexOutOfBoundsException.
        int h = 0;
        while (!area[h].startsWith("bonus") && !area[h].startsWith("deco")) {
            h++;
        }
        // The width comes from the first row; a shorter later row makes charAt throw
        // StringIndexOutOfBoundsException, and extra characters on a longer row are ignored.
        int w = area[0].length();
        byte[] ids = new byte[w * h];
        int[] flags = new int[w * h];
        java.util.List<int[]> entities = new java.util.ArrayList<int[]>();
        int spawn = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                char c = area[y].charAt(x);
                // Characters without a case of their own, including '.' and every entity letter,
                // leave the cell as FLOOR with flag 0, so an entity always starts on floor.
                int id = FLOOR;
                int flag = 0;
                switch (c) {
                    case '#': id = SOLID; flag = 0x01; break;
                    // Breakable cubes carry 0x41 where the other blocking cells carry 0x01.
                    case 'B': id = BREAKABLE; flag = 0x41; break;
                    case 'M': id = PILLAR; flag = 0x01; break;
                    case 'N': id = STATUE; flag = 0x01; break;
                    case '<': id = 1; break;
                    case '>': id = 2; break;
                    case 'v': id = 3; break;
                    case '^': id = 4; break;
                    case 'x': id = 5; break;
                    case 'y': id = 9; break;
                    case 'z': id = 25; break;
                    // The spawn packs x in the high byte and y in the low one, so P at (1, 1)
                    // gives 0x0101. Inserting at index 0 puts the player first in the entity list
                    // wherever it stands in the grid; with a second P, the last one wins the
                    // spawn.
                    case 'P': spawn = x << 8 | y; entities.add(0, new int[]{x, y, 0, 1}); break;
                    case '2': entities.add(new int[]{x, y, 1, 0}); break;
                    case '3': entities.add(new int[]{x, y, 2, 0}); break;
                    case '4': entities.add(new int[]{x, y, 3, 0}); break;
                    case 'S': entities.add(new int[]{x, y, 14, 0}); break;
                    case 'O': entities.add(new int[]{x, y, 15, 0}); break;
                    case 'Q': entities.add(new int[]{x, y, 16, 0}); break;
                    default: break;
                }
                // Row-major cells: in an 11-wide grid, (3, 2) is cell 3 + 2*11 = 25.
                ids[x + y * w] = (byte) id;
                flags[x + y * w] = flag;
            }
        }
        DataOutputStream o = open("a" + index);
        o.writeShort(w);
        o.writeShort(h);
        o.write(ids);
        // Four bytes per flag: the first area, 11 by 9, writes 99 id bytes and then 396 flag
        // bytes.
        for (int i = 0; i < flags.length; i++) {
            o.writeInt(flags[i]);
        }
        // The spawn goes out as x and then y, one byte each.
        o.writeByte(spawn >> 8);
        o.writeByte(spawn & 0xFF);
        // Each entity is four bytes: x, y, a kind number and a last byte that is 1 only for the
        // player.
        o.writeShort(entities.size());
        for (int[] e : entities) {
            for (int v : e) {
                o.writeByte(v);
            }
        }
        java.util.List<String> bonuses = new java.util.ArrayList<String>();
        java.util.List<String> decos = new java.util.ArrayList<String>();
        // Lines after the grid are sorted by prefix, and anything not starting with bonus is
        // treated as a decoration.
        for (int i = h; i < area.length; i++) {
            (area[i].startsWith("bonus") ? bonuses : decos).add(area[i]);
        }
        o.writeShort(bonuses.size());
        for (String b : bonuses) {
            // Split on single spaces: a doubled space gives an empty field, and parseInt throws
            // NumberFormatException.
            String[] f = b.split(" ");
            o.writeByte(Integer.parseInt(f[1]));
            o.writeByte(Integer.parseInt(f[2]));
            o.writeByte(Integer.parseInt(f[3]));
        }
        o.writeShort(decos.size());
        for (String d : decos) {
            String[] f = d.split(" ");
            o.writeByte(Integer.parseInt(f[1]));
            o.writeByte(Integer.parseInt(f[2]));
            // Unlike the other fields, the third decoration field is written as a short.
            o.writeShort(Integer.parseInt(f[3]));
            o.writeByte(Integer.parseInt(f[4]));
        }
        o.close();
    }

    // The bundles Navigation reads through ResourceBundle: a count, the size of each entry, the entries.
    // Textures (type 2): a PNG and a closing short, 0 for RGB; models (type 1): what the M3G Loader is given.
    static void writeBundles() throws IOException {
        // Three 128x128 textures of flat colours.
        int[] colors = {0x808890, 0x304020, 0xC0A060};
        byte[][] textures = new byte[colors.length][];
        for (int i = 0; i < colors.length; i++) {
            byte[] png = png(blank(128, 128, colors[i]));
            // The array is two bytes longer than the PNG, and a new array is zero-filled, so the
            // closing short is 0 without an explicit write.
            textures[i] = new byte[png.length + 2];
            System.arraycopy(png, 0, textures[i], 0, png.length);
        }
        bundle("textures", textures);
        byte[] model = {(byte) 0xAB, 'J', 'S', 'R', '1', '8', '4', (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A};
        // The same model bytes serve both entries.
        bundle("models", new byte[][]{model, model});
    }

    /**
     * Layout: a short count, one int length per entry, then the entries back to back, so an
     * entry's offset is the header size plus the lengths before it.
     */
    static void bundle(String name, byte[][] entries) throws IOException {
        DataOutputStream o = open(name);
        o.writeShort(entries.length);
        for (int i = 0; i < entries.length; i++) {
            o.writeInt(entries[i].length);
        }
        for (int i = 0; i < entries.length; i++) {
            o.write(entries[i]);
        }
        o.close();
    }

    // texture animations: a frame count, three header shorts (width, height, frame time), then (x, y) per
    // frame; here two frames of 16 x 16 side by side, each count animations one row further down
    static void anims(DataOutputStream o, int count, int y) throws IOException {
        for (int i = 0; i < count; i++) {
            // By operator precedence the modulo applies to 16 * (i / 4), not to the sum, so the
            // row offset wraps after 112 while y itself is not wrapped.
            anim(o, 32 * (i % 4), y + 16 * (i / 4) % 112);
        }
    }

    /**
     * Each animation is eight shorts, 16 bytes, with two frames at (x, y) and (x + 16, y), so x +
     * 32 is where the next animation begins.
     */
    static void anim(DataOutputStream o, int x, int y) throws IOException {
        o.writeShort(2);
        o.writeShort(16);
        o.writeShort(16);
        o.writeShort(200);
        o.writeShort(x);
        o.writeShort(y);
        o.writeShort(x + 16);
        o.writeShort(y);
    }

    // /spr and /s0: ten one-frame sprites cut from one sheet (0-2 map decorations, 3 cursor, 4 player,
    // 5-8 level markers, 9 trophy)
    static void writeSprites() throws IOException {
        DataOutputStream o = open("spr");
        o.writeShort(1);
        o.writeShort(10);
        o.writeShort(1);
        o.writeShort(10);
        o.writeByte(0);
        // Ten 16x16 regions side by side at x = 0, 16, ..., 144, matching the 160x16 sheet drawn
        // below; x is written as a byte, so 144 fits.
        for (int k = 0; k < 10; k++) {
            o.writeByte(k * 16);
            o.writeByte(0);
            o.writeByte(16);
            o.writeByte(16);
        }
        o.writeShort(10);
        // Each of the ten records is identical except for the short written from t.
        for (int t = 0; t < 10; t++) {
            o.writeShort(0);
            o.writeShort(0);
            o.writeLong(0);
            o.writeShort(1);
            o.writeShort(1);
            o.write(new byte[]{0, 0, 16, 0, 16});
            o.writeByte(-8);
            o.writeByte(-16);
            o.writeShort(t);
            o.writeShort(1);
            o.writeShort(1);
            o.writeByte(4);
            o.writeByte(0);
            o.writeByte(0);
            o.writeShort(5);
            o.writeShort(0);
        }
        o.close();
        // 160 = 10 * 16, one cell per region; a new ARGB image starts fully transparent, so only
        // the drawn rectangles are visible.
        BufferedImage sheet = new BufferedImage(160, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        int[] colors = {0x208020, 0x607020, 0x808080, 0xFFFFFF, 0x2060FF, 0xE0C000, 0xE08000, 0xE04000, 0xC00000, 0xFFD700};
        for (int k = 0; k < 10; k++) {
            g.setColor(new Color(colors[k]));
            // Each mark is inset 3 px, covering 10x12 pixels from (3, 3) inside its cell.
            g.fillRect(k * 16 + 3, 3, 10, 12);
        }
        g.dispose();
        DataOutputStream s = open("s0");
        image(s, png(sheet));
        s.close();
    }

    // /lang: the language codes, then keys ("demo" alone) and key/value pairs; the URLs come from the JAD
    static void writeLanguages() throws IOException {
        DataOutputStream o = open("lang");
        // The language codes get a count; the key and value strings after them carry no count of
        // their own.
        strings(o, new String[]{"en", "de"});
        o.writeUTF("portalURL");
        o.writeUTF("jad:portalURL");
        o.writeUTF("communityURL");
        o.writeUTF("jad:communityURL");
        // this build is the demo: the demo limit, its link (from the JAD) and its message in each language
        o.writeUTF("demo");
        o.writeUTF("demoURL__en");
        o.writeUTF("jad:demoURL__en");
        o.writeUTF("demoURL__de");
        o.writeUTF("jad:demoURL__de");
        o.writeUTF("demoMsg__en");
        o.writeUTF("The demo has ended. Buy the full game to play all levels and the map.");
        o.writeUTF("demoMsg__de");
        o.writeUTF("Die Demo ist zu Ende. Kaufe das ganze Spiel, um alle Level und die Karte zu spielen.");
        o.close();
    }

    // /l18n__xx: sections each led by its length: images, messages, the seven label arrays, then the text
    // blocks (0 Help, a page each; 1 About)
    static void writeLocale(String code, String[][] labels, String[][] help, String[] about) throws IOException {
        // s writes into section, and each call to section moves what has been collected into the
        // file and empties the buffer for the next part.
        DataOutputStream o = open("l18n__" + code);
        ByteArrayOutputStream section = new ByteArrayOutputStream();
        DataOutputStream s = new DataOutputStream(section);
        // Zero images, so this first section is two bytes long.
        s.writeShort(0);
        section(o, section);
        // The messages alone form the second section.
        strings(s, labels[0]);
        section(o, section);
        // The third section holds all seven arrays, the messages included again, each with its own
        // count.
        for (int i = 0; i < labels.length; i++) {
            strings(s, labels[i]);
        }
        section(o, section);
        // The help pages are written without a page count, one string array after another.
        for (int i = 0; i < help.length; i++) {
            strings(s, help[i]);
        }
        section(o, section);
        strings(s, about);
        section(o, section);
        o.close();
    }

    static void section(DataOutputStream o, ByteArrayOutputStream section) throws IOException {
        // DataOutputStream does not buffer, so size() already includes everything s wrote;
        // writeShort keeps only the low 16 bits, so a section must stay under 65536 bytes for its
        // length to read back.
        o.writeShort(section.size());
        section.writeTo(o);
        section.reset();
    }

    // /font: five fonts (0 text, 1 menu, 2 selected item, 3 large, 4 score), each a glyph atlas with its rows
    // of glyph regions: A-Z, a-z, the character set, then ten accent marks (left empty)
    static void writeFont() throws IOException {
        // Fonts 1, 2 and 4 share a face and differ only in the colour below.
        Font[] fonts = {new Font(Font.SANS_SERIF, Font.PLAIN, 11), new Font(Font.SANS_SERIF, Font.BOLD, 11),
            new Font(Font.SANS_SERIF, Font.BOLD, 11), new Font(Font.SANS_SERIF, Font.BOLD, 13),
            new Font(Font.SANS_SERIF, Font.BOLD, 11)};
        int[] colors = {0xFFFFFF, 0xFFFFFF, 0xFFE040, 0xFFFFFF, 0xFFC000};
        StringBuffer glyphs = new StringBuffer();
        for (char c = 'A'; c <= 'Z'; c++) {
            glyphs.append(c);
        }
        for (char c = 'a'; c <= 'z'; c++) {
            glyphs.append(c);
        }
        glyphs.append(CHARSET);
        DataOutputStream o = open("font");
        o.writeShort(fonts.length);
        byte[][] regions = new byte[fonts.length][];
        int[] spaces = new int[fonts.length];
        for (int f = 0; f < fonts.length; f++) {
            // A 1x1 image exists only to obtain FontMetrics before the atlas size is known.
            BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            FontMetrics m = probe.createGraphics().getFontMetrics(fonts[f]);
            int h = m.getAscent() + m.getDescent();
            // Eight rows of line height h, 250 px wide.
            BufferedImage atlas = new BufferedImage(250, 8 * h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = atlas.createGraphics();
            g.setFont(fonts[f]);
            g.setColor(new Color(colors[f]));
            ByteArrayOutputStream rows = new ByteArrayOutputStream();
            int x = 0;
            int y = 0;
            // 26 + 26 + 39 = 91 glyphs, plus 10 accent regions below, gives 101 regions of 5
            // bytes, that is 505 bytes per font.
            for (int i = 0; i < glyphs.length(); i++) {
                char c = glyphs.charAt(i);
                int w = m.charWidth(c);
                // A glyph that would pass x = 249 starts a new row; it is drawn with its baseline
                // at y + ascent, so its cell begins at y.
                if (x + w > 249) {
                    x = 0;
                    y += h;
                }
                g.drawString(String.valueOf(c), x, y + m.getAscent());
                // x, y, w and h are cast to bytes, so each must stay below 256; the wrap keeps x
                // at 249 or less.
                rows.write(new byte[]{(byte) x, (byte) y, (byte) w, (byte) h, 0});
                x += w;
            }
            for (int i = 0; i < 10; i++) {
                // Every accent region points at the 1x1 pixel (249, 8h - 1), the atlas's
                // bottom-right corner.
                rows.write(new byte[]{(byte) 249, (byte) (8 * h - 1), 1, 1, 0});
            }
            g.dispose();
            regions[f] = rows.toByteArray();
            // The space is not in the atlas; its width is written on its own in the trailer.
            spaces[f] = m.charWidth(' ');
            image(o, png(atlas));
        }
        o.writeUTF("");
        o.writeUTF("");
        o.writeShort(0);
        o.writeShort(0);
        o.writeShort(0);
        // The trailers follow in the same order as the atlases, so font f's trailer matches the
        // f-th image.
        for (int f = 0; f < fonts.length; f++) {
            o.writeUTF(CHARSET);
            o.writeShort(2);
            o.writeByte(1);
            // The region length as a short, 505 with the glyph set above.
            o.writeShort(regions[f].length);
            o.write(regions[f]);
            o.writeByte(8);
            o.writeByte(spaces[f]);
        }
        o.close();
    }

    static void strings(DataOutputStream o, String[] strings) throws IOException {
        // Each string goes out through writeUTF as a two-byte length and modified UTF-8, so one
        // encoding to more than 65535 bytes throws UTFDataFormatException.
        o.writeShort(strings.length);
        for (int i = 0; i < strings.length; i++) {
            o.writeUTF(strings[i]);
        }
    }

    // an image as GMIDlet.readImage reads it: a flags byte (0: one frame), the length, the PNG
    static void image(DataOutputStream o, byte[] png) throws IOException {
        o.writeByte(0);
        // Only the low 16 bits of the length are written, so a PNG must be under 65536 bytes for
        // its length to read back.
        o.writeShort(png.length);
        o.write(png);
    }

    static BufferedImage blank(int w, int h, int rgb) {
        // No alpha channel, so every pixel is opaque.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return image;
    }

    static BufferedImage label(String text, int w, int h) {
        BufferedImage image = blank(w, h, 0x203060);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 11));
        // Centred horizontally with the baseline 4 px above the bottom: for lpok, 24x14, the
        // baseline is at y = 10, and text wider than w starts at a negative x and is cut off.
        g.drawString(text, (w - g.getFontMetrics().stringWidth(text)) / 2, h - 4);
        g.dispose();
        return image;
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void raw(String name, byte[] data) throws IOException {
        // The bytes are written bare, with no flags byte or length.
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(data);
        out.close();
    }

    static DataOutputStream open(String name) throws IOException {
        // Unbuffered, so every write goes straight to the FileOutputStream; each caller closes the
        // stream itself.
        return new DataOutputStream(new FileOutputStream(new File(dir, name)));
    }
}
